package net.sysaza.cubes.model;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.UUID;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwSysDBException;
import net.sysaza.nwdb.jdbc.NwDbJDBCConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbTables;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Reads and writes the cube records (cubes, activation statuses, decisional events) in their
 * platform tables.
 */
public final class CubeRecords {

    private CubeRecords() {
    }

    /**
     * The first record of the table matching the filter, or null.
     */
    public static Document findOne(NwContext nwCtx, String table, BdmType bdmType, Document filter) throws NwException {
        try (NwDbConnection connection = NwDbConnection.getConnection(nwCtx, bdmType);
             NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, Map.entry(table, bdmType))
                 .setFilterCriteria(filter).setPaging(Paging.LIMIT_ONE_OFFSET_ZERO).build().execute(connection)) {
            return resultSet.hasNext() ? resultSet.next() : null;
        }
    }

    /**
     * Inserts the record, or replaces the data of the record with its nwId, through the connection
     * (in the connection's store and transaction); a record without an nwId gets a new one.
     * Returns the nwId.
     */
    public static String save(NwDbConnection connection, String table, Document record) throws NwException {
        String nwId = record.getString("nwId");
        if (nwId == null) {
            nwId = UUID.randomUUID().toString();
        }
        Document data = new Document(record);
        data.keySet().removeAll(NateService.SYSTEM_FIELDS);
        NwDbTables.ensureTable(connection.getBdmType(), table);
        String sql = "INSERT INTO " + NwDbTables.qualified(connection.getBdmType(), table)
            + " (nwid, nwtenantstripe, data) VALUES (?, ?, ?::jsonb)"
            + " ON CONFLICT (nwid) DO UPDATE SET data = EXCLUDED.data, nwlastmodifieddate = now()";
        NwDbJDBCConnection jdbc = (NwDbJDBCConnection) connection;
        try (PreparedStatement statement = jdbc.getDbConnection().prepareStatement(sql)) {
            statement.setString(1, nwId);
            statement.setString(2, connection.getContext().getTenant());
            statement.setString(3, data.toJson());
            jdbc.markWritten();
            statement.executeUpdate();
        } catch (SQLException ex) {
            throw new NwSysDBException(ex, NwSysDBException.ErrorCode.STATEMENT_FAILED, ex.getMessage());
        }
        return nwId;
    }
}
