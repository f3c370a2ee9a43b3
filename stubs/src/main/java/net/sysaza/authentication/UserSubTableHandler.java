/*
 * Stand-in for the sign-in service's handling of a user's roles. The real handler keeps a user's
 * roles in the authentication server's roles sub-table; this one keeps them as rows of the
 * znwUserRoles table (CLOUDAUTH), each with the user's nwId as nwHeaderId, and shows them on the
 * user record as its AssignedRoles list.
 */
package net.sysaza.authentication;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwSysDBException;
import net.sysaza.nwdb.jdbc.NwDbJDBCConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbTables;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class UserSubTableHandler {

    static final String USERS_TABLE = "znwUsers";
    static final String ROLES_TABLE = "znwUserRoles";
    static final String ASSIGNED_ROLES = "AssignedRoles";
    private static final Set<String> SYSTEM_FIELDS = Set.of("nwId", "nwHeaderId", "nwNateId", "nwTenantStripe",
        "nwCreatedDate", "nwLastModifiedDate");

    private UserSubTableHandler() {
    }

    /**
     * Deletes the stored role rows of the user.
     */
    public static void removeRolesTable(NwDbConnection conn, Document userRecord) throws NwException {
        NwDbTables.ensureTable(BdmType.CLOUDAUTH, ROLES_TABLE);
        execute(conn, "DELETE FROM " + NwDbTables.qualified(BdmType.CLOUDAUTH, ROLES_TABLE) + " WHERE nwheaderid = ?",
            userRecord.getString("nwId"));
    }

    /**
     * Stores each entry of the user record's AssignedRoles as a role row of the user.
     */
    public static void insertRolesTable(NwDbConnection conn, Document userRecord) throws NwException {
        List<Document> roles = userRecord.getList(ASSIGNED_ROLES, Document.class);
        if (roles != null) {
            for (Document role : roles) {
                insertRow(conn, ROLES_TABLE, DataUtils.getUUID(), userRecord.getString("nwId"), role);
            }
        }
    }

    static void insertRow(NwDbConnection conn, String table, String nwId, String headerId, Document record) throws NwException {
        NwDbTables.ensureTable(BdmType.CLOUDAUTH, table);
        Document data = new Document(record);
        data.keySet().removeAll(SYSTEM_FIELDS);
        data.remove(ASSIGNED_ROLES);
        execute(conn, "INSERT INTO " + NwDbTables.qualified(BdmType.CLOUDAUTH, table) + " (nwid, nwheaderid, data) VALUES (?, ?, ?::jsonb)",
            nwId, headerId, data.toJson());
    }

    static void updateRow(NwDbConnection conn, String table, String nwId, Document record) throws NwException {
        Document data = new Document(record);
        data.keySet().removeAll(SYSTEM_FIELDS);
        data.remove(ASSIGNED_ROLES);
        execute(conn, "UPDATE " + NwDbTables.qualified(BdmType.CLOUDAUTH, table)
            + " SET data = ?::jsonb, nwlastmodifieddate = clock_timestamp() WHERE nwid = ?", data.toJson(), nwId);
    }

    private static void execute(NwDbConnection conn, String sql, String... params) throws NwException {
        NwDbJDBCConnection jdbc = (NwDbJDBCConnection) conn;
        try (PreparedStatement statement = jdbc.getDbConnection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setString(i + 1, params[i]);
            }
            jdbc.markWritten();
            statement.executeUpdate();
        } catch (SQLException ex) {
            throw new NwSysDBException(ex, NwSysDBException.ErrorCode.STATEMENT_FAILED, ex.getMessage());
        }
    }
}
