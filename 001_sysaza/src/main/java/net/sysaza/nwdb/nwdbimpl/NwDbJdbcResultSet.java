/*
 * Wraps a prepared query: the constructor runs it, hasNext reads one row ahead and remembers the
 * answer so repeated calls do not skip rows, and next turns the current row into a Document
 * through NwDbTables.readRow. Closing the statement ends the run, and callers close this object
 * once they are done with it.
 */
package net.sysaza.nwdb.nwdbimpl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.NoSuchElementException;

import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwRuntimeException;
import net.sysaza.nwdb.NwSysDBException;

import org.bson.Document;

/**
 * The rows of a JDBC query read one at a time; fields, when given, limit what each row holds.
 */
class NwDbJdbcResultSet implements NwDbQueryResultSet {

    private final PreparedStatement statement;
    private final ResultSet rs;
    private final List<String> fields;
    /**
     * Null means the cursor has not yet been moved for the coming row; true or false is the result
     * of that move, and next clears it again.
     */
    private Boolean ahead;

    NwDbJdbcResultSet(PreparedStatement statement, List<String> fields) throws SQLException {
        this.statement = statement;
        this.rs = statement.executeQuery();
        this.fields = fields;
    }

    @Override
    public boolean hasNext() {
        if (ahead == null) {
            try {
                ahead = !rs.isClosed() && rs.next();
            } catch (SQLException ex) {
                throw new NwRuntimeException(ex, NwSysDBException.ErrorCode.STATEMENT_FAILED, ex.getMessage());
            }
        }
        return ahead;
    }

    @Override
    public Document next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        ahead = null;
        try {
            Document row = NwDbTables.readRow(rs);
            if (fields != null && !fields.isEmpty()) {
                // Only the listed keys stay, system fields included, so nwId is dropped unless it
                // is in the list.
                row.keySet().retainAll(fields);
            }
            return row;
        } catch (SQLException ex) {
            throw new NwRuntimeException(ex, NwSysDBException.ErrorCode.STATEMENT_FAILED, ex.getMessage());
        }
    }

    @Override
    public void close() {
        try {
            statement.close();
        } catch (SQLException ex) {
            NwServerLogger.error(() -> "Closing a result set failed", ex);
        }
    }
}
