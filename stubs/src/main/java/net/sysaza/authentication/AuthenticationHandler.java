/*
 * Stand-in for the sign-in service's user store. The real handler reads and writes users on the
 * authentication server; this one keeps them as znwUsers rows (CLOUDAUTH, found by UserName), with
 * their roles as the znwUserRoles rows UserSubTableHandler keeps.
 */
package net.sysaza.authentication;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.automation.NwSysAutomationException;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class AuthenticationHandler {

    private AuthenticationHandler() {
    }

    /**
     * The user's record with its nwId and its roles as AssignedRoles (a list that may be changed).
     */
    public static Document getUserRecord(String user) throws NwException {
        NwContext sysCtx = NwSystemContext.getSysCtx();
        try (NwDbConnection conn = NwDbConnection.getUncachedConnection(sysCtx, BdmType.CLOUDAUTH)) {
            List<Document> users = query(sysCtx, conn, UserSubTableHandler.USERS_TABLE, new Document("UserName", user));
            if (users.isEmpty()) {
                throw new NwSysAutomationException(NwSysAutomationException.ErrorCode.RECORD_NOT_FOUND, user);
            }
            Document userRecord = users.get(0);
            userRecord.put(UserSubTableHandler.ASSIGNED_ROLES,
                query(sysCtx, conn, UserSubTableHandler.ROLES_TABLE, new Document("nwHeaderId", userRecord.getString("nwId"))));
            return userRecord;
        }
    }

    /**
     * Stores the user's record (its roles are kept by UserSubTableHandler).
     */
    public static void updateUserRecord(String user, Document userRecord) throws NwException {
        String nwId = getUserRecord(user).getString("nwId");
        try (NwContext sysCtx = NwSystemContext.getSysCtx(); NwDbConnection conn = NwDbConnection.getConnection(sysCtx, BdmType.CLOUDAUTH)) {
            UserSubTableHandler.updateRow(conn, UserSubTableHandler.USERS_TABLE, nwId, userRecord);
            conn.commit();
        }
    }

    /**
     * Adds a user of the tenant, with the roles its record lists, on the caller's connection.
     */
    public static void insertUserRecord(NwDbConnection conn, Document userRecord, String tenant) throws NwException {
        Document newUser = new Document(userRecord).append("Tenant", tenant);
        newUser.put("nwId", DataUtils.getUUID());
        UserSubTableHandler.insertRow(conn, UserSubTableHandler.USERS_TABLE, newUser.getString("nwId"), null, newUser);
        UserSubTableHandler.insertRolesTable(conn, newUser);
    }

    private static List<Document> query(NwContext nwCtx, NwDbConnection conn, String table, Document filter) throws NwException {
        List<Document> rows = new ArrayList<>();
        try (NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, new NwDbTableTypeEntry(table, BdmType.CLOUDAUTH))
            .setFilterCriteria(filter)
            .setSkipTenancy(true)
            .setSortOrder(List.of("nwCreatedDate"))
            .build().execute(conn)) {
            while (resultSet.hasNext()) {
                rows.add(resultSet.next());
            }
        }
        return rows;
    }
}
