/*
 * Reads at most one record into an in-memory iterator, which hasNext and getNextDocument then walk
 * and close empties. loadSingleData filters on keyField equal to keyValue. When a lifecycle is
 * given, it also requires Lifecycle to be that value or null and sorts on Lifecycle descending.
 * Only the first row after that sort is kept.
 */
package net.sysaza.dataaccess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * A one-row lookup of a metadata record by a key field, in a lifecycle (a record of that
 * lifecycle, else one of no lifecycle) or in any when the lifecycle is null.
 */
public class MetadataQuery implements AutoCloseable {

    private boolean skipMeta;
    /**
     * Empty at the start, so hasNext is false before any load.
     */
    private Iterator<Document> rows = new ArrayList<Document>().iterator();

    public void setSkipMeta(boolean skipMeta) {
        this.skipMeta = skipMeta;
    }

    public void loadSingleData(NwContext nwCtx, String lifecycle, String table, String keyField, Object keyValue,
        BdmType bdmType, Map<String, NwDataFieldType> fieldTypes) throws NwException {
        Document filter = new Document(keyField, keyValue);
        List<String> sort = null;
        if (lifecycle != null) {
            filter = new Document("$and", Arrays.asList(filter, new Document("$or", Arrays.asList(
                new Document("Lifecycle", lifecycle), new Document("Lifecycle", null)))));
            // The leading "-" asks for a descending sort on Lifecycle.
            sort = List.of("-Lifecycle");
        }
        List<Document> found = new ArrayList<>();
        NwDbConnection conn = NwDbConnection.getConnection(nwCtx, bdmType);
        try (NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, new NwDbTableTypeEntry(table, bdmType))
            .setFilterCriteria(filter).setFieldTypeMap(fieldTypes).setSortOrder(sort).setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
            .build().execute(conn)) {
            if (resultSet.hasNext()) {
                found.add(resultSet.next());
            }
        }
        // Each load replaces the rows of the previous one.
        rows = found.iterator();
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public Document getNextDocument() {
        return rows.next();
    }

    @Override
    public void close() {
        // An empty iterator rather than null, so hasNext returns false after close instead of
        // failing.
        rows = new ArrayList<Document>().iterator();
    }
}
