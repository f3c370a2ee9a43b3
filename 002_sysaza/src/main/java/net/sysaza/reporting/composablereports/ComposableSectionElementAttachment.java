/*
 * Holds the table whose records' attachments fill the section, the filter document that picks
 * those records, and their sort. Only the table name and the element type are required.
 */
package net.sysaza.reporting.composablereports;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.reporting.query.NwReportQuerySort;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.bson.Document;

/**
 * The attachments of the records of a table, chosen by a filter (owningIdInfo) for each driver
 * record.
 */
@NwDataEnabled
public class ComposableSectionElementAttachment extends ComposableSectionElement {

    @NwDataField(key = "owningTableName", required = true)
    private String owningTableName;

    @NwDataField(key = "owningIdInfo")
    private Document owningIdInfo;

    @NwDataField(key = "sortCriteria")
    private List<NwReportQuerySort> sortCriteria;

    public String getOwningTableName() {
        return owningTableName;
    }

    public Document getOwningIdInfo() {
        return owningIdInfo;
    }

    /**
     * Never returns null: a missing list gives a new empty one, otherwise the stored list itself,
     * so changes to it alter this element.
     */
    public List<NwReportQuerySort> getSortCriteria() {
        return sortCriteria == null ? new ArrayList<>() : sortCriteria;
    }
}
