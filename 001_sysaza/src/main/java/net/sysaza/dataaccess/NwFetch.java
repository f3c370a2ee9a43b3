/*
 * Reads one table: fetch finds the table's store through BdmProcessor and builds a query from the
 * QueryGenerator given to setQuery. With no query set, it reads every row. The rows are held in
 * memory for getRows and getjsonData. Each fetch clears earlier rows first, and close empties
 * them.
 */
package net.sysaza.dataaccess;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Reads the rows of a table that a QueryGenerator asks for, in the table's store.
 */
public class NwFetch implements AutoCloseable {

    private final NwContext nwCtx;
    private final String table;
    private QueryGenerator query;
    /**
     * Holds every row of the last fetch; the whole result is kept in memory.
     */
    private final List<Document> rows = new ArrayList<>();

    public NwFetch(NwContext nwCtx, String table) {
        this.nwCtx = nwCtx;
        this.table = table;
    }

    public void setQuery(QueryGenerator query) {
        this.query = query;
    }

    public NwFetch fetch() throws NwException {
        // Clearing first keeps rows of an earlier fetch out of the counts.
        rows.clear();
        BdmType type = BdmProcessor.createBdmProcessor(nwCtx, table).getBdmType();
        NwDbQueryStatementLowLevelBuilder builder = new NwDbQueryStatementLowLevelBuilder(nwCtx, new NwDbTableTypeEntry(table, type));
        // Without a query the builder keeps its defaults, so no filter, sort, field list or paging
        // is set.
        if (query != null) {
            builder.setFilterCriteria(query.getFilterCriteria()).setSortOrder(query.getSortOrder()).setFields(query.getFields())
                .setPaging(query.getPaging());
        }
        try (NwDbQueryResultSet resultSet = builder.build().execute(NwDbConnection.getConnection(nwCtx, type))) {
            while (resultSet.hasNext()) {
                rows.add(resultSet.next());
            }
        }
        // Returning this allows chains such as fetch().getRows().
        return this;
    }

    /**
     * The number of rows the last fetch read.
     */
    public int getRows() {
        return rows.size();
    }

    /**
     * The first row the last fetch read, null when none.
     */
    public Document getjsonData() {
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public void close() {
        rows.clear();
    }
}
