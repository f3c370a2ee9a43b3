/*
 * Implements NwDbConnection on plain JDBC connections with autocommit turned off. A cached
 * connection reuses one Physical per context and BdmType, registered as a context resource, so
 * every cached handle on that store shares a single transaction. Physical counts its commits and
 * rollbacks, and each handle remembers the count at its last write. Closing a cached handle
 * therefore rolls back only when no commit or rollback has happened since that write. An uncached
 * handle owns its Physical and closes it outright.
 */
package net.sysaza.nwdb.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwSysDBException;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

/**
 * NwDbConnection over JDBC on PostgreSQL (settings DbUrl, DbUser, DbPassword).
 */
public class NwDbJDBCConnection extends NwDbConnection {

    /**
     * The physical connection; a cached one is held by the context as a resource.
     */
    static final class Physical implements NwContext.Resource {
        private final Connection connection;
        /**
         * Starts at 0 and goes up once per successful commit and once per rollback, so each value
         * names one transaction period.
         */
        private long transaction;

        Physical(Connection connection) {
            this.connection = connection;
        }

        @Override
        public synchronized void commit() throws NwException {
            try {
                connection.commit();
                // Counted only when the commit succeeds, so after a failed commit a marked handle
                // still rolls back on close.
                transaction++;
            } catch (SQLException ex) {
                throw new NwSysDBException(ex, NwSysDBException.ErrorCode.STATEMENT_FAILED, ex.getMessage());
            }
        }

        @Override
        public synchronized void rollback() {
            try {
                // Skips a rollback on a connection that is already closed. The count is still
                // bumped, because close calls rollback before closing.
                if (!connection.isClosed()) {
                    connection.rollback();
                }
            } catch (SQLException ex) {
                NwServerLogger.error(() -> "Rollback failed", ex);
            }
            transaction++;
        }

        @Override
        public synchronized void close() {
            // Discards uncommitted work before releasing the connection.
            rollback();
            try {
                connection.close();
            } catch (SQLException ex) {
                NwServerLogger.error(() -> "Close failed", ex);
            }
        }
    }

    private final NwContext nwCtx;
    private final BdmType bdmType;
    private final Physical physical;
    private final boolean cached;
    /**
     * -1 never equals the count, which starts at 0 and only grows, so a handle that never wrote
     * leaves the transaction untouched on close.
     */
    private long writtenIn = -1;

    private NwDbJDBCConnection(NwContext nwCtx, BdmType bdmType, Physical physical, boolean cached) {
        this.nwCtx = nwCtx;
        this.bdmType = bdmType;
        this.physical = physical;
        this.cached = cached;
    }

    /**
     * A new JDBC connection to the settings' database, outside any transaction (autocommit off).
     */
    public static Connection openJdbc() throws NwSysDBException {
        String url = ConfigProperties.getProperty(String.class, "DbUrl", "jdbc:postgresql://127.0.0.1:5432/test");
        try {
            Connection connection = DriverManager.getConnection(url,
                ConfigProperties.getProperty(String.class, "DbUser", "postgres"),
                ConfigProperties.getProperty(String.class, "DbPassword", ""));
            // With autocommit off, writes stay pending until commit, which is what lets the
            // context commit or roll back all of them together.
            connection.setAutoCommit(false);
            return connection;
        } catch (SQLException ex) {
            throw new NwSysDBException(ex, NwSysDBException.ErrorCode.CONNECTION_FAILED, url);
        }
    }

    public static NwDbJDBCConnection cached(NwContext nwCtx, BdmType bdmType) throws NwSysDBException {
        // One key per BdmType, so all cached handles for the same store in a context share one
        // physical connection.
        String key = NwDbJDBCConnection.class.getName() + ":" + bdmType;
        // Locking the context makes the lookup and the registration one step, so two threads
        // cannot open two connections for the same key.
        synchronized (nwCtx) {
            NwContext.Resource resource = nwCtx.getResource(key);
            // Also true when nothing is registered yet, because null is not an instance of
            // Physical.
            if (!(resource instanceof Physical)) {
                resource = new Physical(openJdbc());
                nwCtx.putResource(key, resource);
            }
            return new NwDbJDBCConnection(nwCtx, bdmType, (Physical) resource, true);
        }
    }

    public static NwDbJDBCConnection uncached(NwContext nwCtx, BdmType bdmType) throws NwSysDBException {
        return new NwDbJDBCConnection(nwCtx, bdmType, new Physical(openJdbc()), false);
    }

    /**
     * The java.sql.Connection under this connection (for JasperReports fills).
     */
    public Connection getDbConnection() {
        return physical.connection;
    }

    /**
     * Notes that this connection wrote in the current transaction, so that close rolls it back
     * unless committed first.
     */
    public void markWritten() {
        // For example, with the count at 3, a write records 3. If a commit then moves the count to
        // 4, close sees 4 and does nothing. Without that commit, close sees 3 and rolls back.
        writtenIn = physical.transaction;
    }

    @Override
    public BdmType getBdmType() {
        return bdmType;
    }

    @Override
    public NwContext getContext() {
        return nwCtx;
    }

    @Override
    public void commit() throws NwException {
        physical.commit();
    }

    @Override
    public void rollback() {
        physical.rollback();
    }

    @Override
    public void setStatementTimeout(int timeoutMillis) throws NwSysDBException {
        try (Statement statement = physical.connection.createStatement()) {
            // Negative values are clamped to 0, which PostgreSQL reads as no timeout. The value is
            // in milliseconds.
            statement.execute("SET statement_timeout = " + Math.max(0, timeoutMillis));
        } catch (SQLException ex) {
            throw new NwSysDBException(ex, NwSysDBException.ErrorCode.STATEMENT_FAILED, ex.getMessage());
        }
    }

    @Override
    public void close() {
        // An uncached handle ends its own transaction by rolling back and closing. A cached one
        // leaves the physical connection open for the context.
        if (!cached) {
            physical.close();
        } else if (writtenIn == physical.transaction) {
            physical.rollback();
        }
    }
}
