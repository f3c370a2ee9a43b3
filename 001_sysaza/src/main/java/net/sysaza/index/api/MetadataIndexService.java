/*
 * Keeps the metadata index in a PostgreSQL table with a jsonb copy of each record. The first call
 * to connection creates the schema and table, and a static flag then skips that step. Each public
 * method opens its own connection, runs one statement through run and commits. analyzeFromDoc
 * reports an insert that hits the unique key as DUPLICATE_KEY and rethrows checked failures
 * unchecked.
 */
package net.sysaza.index.api;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwSysDBException;
import net.sysaza.nwdb.jdbc.NwDbJDBCConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbTables;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.bson.Document;

/**
 * The metadata index: table tenantcore.metadataindex, one row a metadata record, unique on
 * (table, key, lifecycle, tenant). Each change is committed at once, apart from the context's
 * transaction (the index job does not commit its context).
 */
public class MetadataIndexService {

    public static final String TABLE = "tenantcore.metadataindex";
    private static final MetadataIndexService SERVICE = new MetadataIndexService();
    /**
     * Volatile so the check outside the lock sees a true set by another thread; threads passing
     * that check together run the DDL in turn, and IF NOT EXISTS makes the repeat do nothing.
     */
    private static volatile boolean created;

    public static MetadataIndexService getService() {
        return SERVICE;
    }

    private static NwDbJDBCConnection connection(NwContext nwCtx) throws NwException {
        if (!created) {
            synchronized (MetadataIndexService.class) {
                // The DDL runs on a separate JDBC connection with autocommit on, so the table
                // exists before the connection that uses it is opened.
                try (var conn = NwDbJDBCConnection.openJdbc(); var statement = conn.createStatement()) {
                    conn.setAutoCommit(true);
                    statement.execute("CREATE SCHEMA IF NOT EXISTS " + BdmType.TENANTCORE.getSchemaName());
                    statement.execute("CREATE TABLE IF NOT EXISTS " + TABLE + " (tablename text not null, keyvalue text not null, "
                        + "lifecycle text not null, tenant text not null, nwid text, doc jsonb, "
                        + "indexeddate timestamptz not null default now(), UNIQUE (tablename, keyvalue, lifecycle, tenant))");
                } catch (SQLException ex) {
                    throw new NwSysDBException(ex, NwSysDBException.ErrorCode.STATEMENT_FAILED, ex.getMessage());
                }
                // Set only after both statements succeed; a SQLException leaves it false, so the
                // next call tries the DDL again.
                created = true;
            }
        }
        // An uncached connection rather than the context's, so each commit in this class stays
        // apart from the context's transaction.
        return (NwDbJDBCConnection) NwDbConnection.getUncachedConnection(nwCtx, BdmType.TENANTCORE);
    }

    /**
     * Empties the index.
     */
    public void deleteAll(NwContext nwCtx) throws NwException {
        try (NwDbJDBCConnection conn = connection(nwCtx)) {
            // No WHERE clause, so rows of every tenant and lifecycle go.
            run(conn, "DELETE FROM " + TABLE, List.of());
            conn.commit();
        }
    }

    /**
     * Indexes one record of a metadata table by its key field; a record whose key is indexed
     * already raises DUPLICATE_KEY.
     */
    public void analyzeFromDoc(NwContext nwCtx, String table, String keyField, Document doc) {
        try (NwDbJDBCConnection conn = connection(nwCtx)) {
            // A missing key field is stored as the text "null", and a missing Lifecycle or
            // nwTenantStripe as empty text; a row clashing on the unique four columns is skipped
            // and the update count is 0.
            int rows = run(conn, "INSERT INTO " + TABLE + " (tablename, keyvalue, lifecycle, tenant, nwid, doc) "
                + "VALUES (?, ?, ?, ?, ?, ?::jsonb) ON CONFLICT DO NOTHING", Arrays.asList(table,
                    String.valueOf(doc.get(keyField)), String.valueOf(doc.get("Lifecycle", "")),
                    String.valueOf(doc.get("nwTenantStripe", "")), doc.getString("nwId"), doc.toJson()));
            conn.commit();
            // Indexing the same record twice: the second insert returns 0 after the commit, so
            // DUPLICATE_KEY is raised with the table and key.
            if (rows == 0) {
                throw new NwRuntimeException(NwSysDBException.ErrorCode.DUPLICATE_KEY, table, String.valueOf(doc.get(keyField)));
            }
        } catch (NwException ex) {
            // The method declares no checked exception, so connection or statement failures come
            // out as NwRuntimeException.
            throw new NwRuntimeException(ex, NwSysDBException.ErrorCode.STATEMENT_FAILED, ex.getMessage());
        }
    }

    private static int run(NwDbJDBCConnection conn, String sql, List<Object> params) throws NwSysDBException {
        try (var statement = conn.getDbConnection().prepareStatement(sql)) {
            NwDbTables.bind(statement, params);
            // Marked before the update runs, so a statement that then fails still counts as a
            // write on the connection.
            conn.markWritten();
            return statement.executeUpdate();
        } catch (SQLException ex) {
            throw new NwSysDBException(ex, NwSysDBException.ErrorCode.STATEMENT_FAILED, ex.getMessage());
        }
    }
}
