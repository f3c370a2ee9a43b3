package net.sysaza.nwdb;

import java.util.Iterator;

import org.bson.Document;

/**
 * The rows of a query, one Document a row; close releases the statement.
 */
public interface NwDbQueryResultSet extends Iterator<Document>, AutoCloseable {

    @Override
    boolean hasNext();

    @Override
    Document next();

    @Override
    void close();
}
