package net.sysaza.dataaccess.logicblocks;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

/**
 * A temp table shared by the logic blocks of one run: its rows.
 */
public class LogicBlockTempDocumentList {

    private final List<Document> tempDocumentList;

    public LogicBlockTempDocumentList(List<Document> tempDocumentList) {
        this.tempDocumentList = new ArrayList<>(tempDocumentList);
    }

    public List<Document> getTempDocumentList() {
        return tempDocumentList;
    }
}
