package net.sysaza.nwdb;

/**
 * A built delete, run on a connection; returns the number of rows deleted.
 */
public interface NwDbDeleteStatement {

    int execute(NwDbConnection connection) throws NwSysDBException;
}
