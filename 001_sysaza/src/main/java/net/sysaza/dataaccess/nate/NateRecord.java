/*
 * A mutable holder for one record passed to and returned from NateService. The table, base version
 * and disposition are fixed at build time; the nwId and the data document can change afterwards.
 * Child records are grouped by table name. NateService.write writes them under this record's nwId,
 * each according to its disposition, then empties the map.
 */
package net.sysaza.dataaccess.nate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;

/**
 * One record of a platform table: its data document, identity, the version it was read at, what
 * a write does with it, and the child records to write with it.
 */
public class NateRecord {

    private final String table;
    /**
     * Not final: NateService sets it after an insert so a generated id shows on the caller's
     * record.
     */
    private String nwId;
    private Document dataDocument;
    private final String baseVersion;
    private final NateDisposition disposition;
    /**
     * The LinkedHashMap keeps child tables in the order they were first added, which is the order
     * write processes them in.
     */
    private final Map<String, List<NateRecord>> children = new LinkedHashMap<>();

    private NateRecord(Builder builder) {
        this.table = builder.table;
        // A missing document becomes an empty one so dataDocumentPut has a target; a supplied
        // document is held as given, so the caller's later changes show here.
        this.dataDocument = builder.dataDocument == null ? new Document() : builder.dataDocument;
        this.nwId = builder.nwId;
        this.baseVersion = builder.baseVersion;
        this.disposition = builder.disposition;
    }

    public String getTable() {
        return table;
    }

    public String getNwId() {
        return nwId;
    }

    /**
     * Package-private, so only code in this package, such as NateService, reassigns the id.
     */
    void setNwId(String nwId) {
        this.nwId = nwId;
    }

    public Document getDataDocument() {
        return dataDocument;
    }

    /**
     * dataDocumentPut writes into whatever document is set here, so it needs a non-null one.
     */
    public void setDataDocument(Document dataDocument) {
        this.dataDocument = dataDocument;
    }

    public void dataDocumentPut(String key, Object value) {
        dataDocument.put(key, value);
    }

    public String getBaseVersion() {
        return baseVersion;
    }

    public NateDisposition getDisposition() {
        return disposition;
    }

    /**
     * Adds a child record of childTable, written with this record.
     */
    public void addChild(String childTable, NateRecord child) {
        // Each call appends in call order; adding the same child twice lists it twice.
        children.computeIfAbsent(childTable, k -> new ArrayList<>()).add(child);
    }

    /**
     * Returns the live map; NateService.write reads it and clears it through this reference.
     */
    public Map<String, List<NateRecord>> getChildRecords() {
        return children;
    }

    public static class Builder {
        private String table;
        private Document dataDocument;
        private String nwId;
        private String baseVersion;
        /**
         * With UNCHANGED, NateService.write updates a child that has an id and inserts one that
         * has none.
         */
        private NateDisposition disposition = NateDisposition.UNCHANGED;

        public Builder table(String table) {
            this.table = table;
            return this;
        }

        public Builder dataDocument(Document dataDocument) {
            this.dataDocument = dataDocument;
            return this;
        }

        public Builder nwId(String nwId) {
            this.nwId = nwId;
            return this;
        }

        public Builder baseVersion(String baseVersion) {
            this.baseVersion = baseVersion;
            return this;
        }

        public Builder disposition(NateDisposition disposition) {
            this.disposition = disposition;
            return this;
        }

        public NateRecord build() {
            return new NateRecord(this);
        }
    }
}
