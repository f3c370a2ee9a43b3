package net.sysaza.nwdb;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.jdbc.NwDbJDBCConnection;
import net.sysaza.utilities.exceptions.NwException;

/**
 * A connection to the store of one BdmType. A cached connection shares the context's transaction
 * on that store: the context's commit commits it and the context's close rolls back what was not
 * committed. Closing a connection rolls back the writes made through it since its last commit;
 * an uncached connection is its own transaction and is released on close.
 */
public abstract class NwDbConnection implements AutoCloseable {

    /**
     * A connection in the context's transaction on the store of bdmType.
     */
    public static NwDbConnection getConnection(NwContext nwCtx, BdmType bdmType) throws NwSysDBException {
        return NwDbJDBCConnection.cached(nwCtx, bdmType);
    }

    /**
     * A connection with its own transaction, apart from the context's.
     */
    public static NwDbConnection getUncachedConnection(NwContext nwCtx, BdmType bdmType) throws NwSysDBException {
        return NwDbJDBCConnection.uncached(nwCtx, bdmType);
    }

    public abstract BdmType getBdmType();

    public abstract NwContext getContext();

    public abstract void commit() throws NwException;

    public abstract void rollback();

    /**
     * Limits each statement run on this connection to timeoutMillis (0 = no limit).
     */
    public abstract void setStatementTimeout(int timeoutMillis) throws NwSysDBException;

    @Override
    public abstract void close();
}
