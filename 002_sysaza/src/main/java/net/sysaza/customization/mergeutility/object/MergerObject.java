package net.sysaza.customization.mergeutility.object;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.bson.Document;

/**
 * A merge given inline: its name and its items, each {Table, SourceId, TargetId, Fields}.
 */
@NwDataEnabled
public class MergerObject {

    @NwDataField(key = "Name")
    private String name;

    @NwDataField(key = "MergeItems")
    private List<Document> mergeItems = new ArrayList<>();

    public String getName() {
        return name;
    }

    public List<Document> getMergeItems() {
        return mergeItems;
    }
}
