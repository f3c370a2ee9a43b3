/*
 * Builds a delete statement for one table that is only run later, on a connection. At run time it
 * makes sure the table exists, then deletes the rows that match the optional filter and belong to
 * the context's tenant or to no tenant. It marks the connection as written, so closing the
 * connection without a commit undoes the delete.
 */
package net.sysaza.nwdb.nwdbimpl;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbDeleteStatement;
import net.sysaza.nwdb.NwSysDBException;
import net.sysaza.nwdb.jdbc.NwDbJDBCConnection;

import org.bson.Document;

/**
 * Deletes the context tenant's rows of a table (all of them unless a filter is set), in the store
 * of the connection it runs on.
 */
public class NwDbDeleteStatementHighLevelBuilder {

    private final NwContext nwCtx;
    private final String table;
    private Document filterCriteria;

    public NwDbDeleteStatementHighLevelBuilder(NwContext nwCtx, String table) {
        this.nwCtx = nwCtx;
        this.table = table;
    }

    public NwDbDeleteStatementHighLevelBuilder setFilterCriteria(Document filterCriteria) {
        this.filterCriteria = filterCriteria;
        return this;
    }

    public NwDbDeleteStatement build() {
        return connection -> {
            // The table and its qualified name depend on the BdmType of the connection the
            // statement runs on, not on anything fixed at build time.
            NwDbTables.ensureTable(connection.getBdmType(), table);
            List<Object> params = new ArrayList<>();
            // The filter's parameters are gathered first and the tenant last, matching the order
            // of the placeholders in the SQL. Rows whose stripe is NULL are deleted too.
            String sql = "DELETE FROM " + NwDbTables.qualified(connection.getBdmType(), table) + " WHERE "
                + NwDbTables.filter(filterCriteria, params) + " AND (nwtenantstripe = ? OR nwtenantstripe IS NULL)";
            params.add(nwCtx.getTenant());
            // The statement works only on JDBC connections, and any other implementation fails
            // this cast.
            NwDbJDBCConnection jdbc = (NwDbJDBCConnection) connection;
            try (PreparedStatement statement = jdbc.getDbConnection().prepareStatement(sql)) {
                NwDbTables.bind(statement, params);
                // Marks the connection before the update runs, so the delete is rolled back if the
                // connection is closed before a commit.
                jdbc.markWritten();
                return statement.executeUpdate();
            } catch (SQLException ex) {
                throw new NwSysDBException(ex, NwSysDBException.ErrorCode.STATEMENT_FAILED, ex.getMessage());
            }
        };
    }
}
