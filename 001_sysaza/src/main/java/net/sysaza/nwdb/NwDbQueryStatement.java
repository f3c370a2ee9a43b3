package net.sysaza.nwdb;

/**
 * A built query, run on a connection.
 */
public interface NwDbQueryStatement {

    NwDbQueryResultSet execute(NwDbConnection connection) throws NwSysDBException;
}
