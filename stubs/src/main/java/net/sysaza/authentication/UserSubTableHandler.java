/*
 * Stand-in for the sign-in service's handling of a user's roles. The real handler keeps a user's
 * roles in the authentication server's roles sub-table; this one keeps them as rows of the
 * znwUserRoles table (CLOUDAUTH), each with the user's nwId as nwHeaderId, and shows them on the
 * user record as its AssignedRoles list.
 */
package net.sysaza.authentication;

import java.util.List;

import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.jdbc.NwDbJDBCConnection;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class UserSubTableHandler {

    static final String USERS_TABLE = "znwUsers";
    static final String ROLES_TABLE = "znwUserRoles";
    static final String ASSIGNED_ROLES = "AssignedRoles";

    private UserSubTableHandler() {
    }

    /**
     * Deletes the stored role rows of the user, those its record lists as AssignedRoles.
     */
    public static void removeRolesTable(NwDbConnection conn, Document userRecord) throws NwException {
        for (Document role : userRecord.getList(ASSIGNED_ROLES, Document.class, List.of())) {
            NateService.getService().createDeleteOperation(writer(conn), row(ROLES_TABLE, role.getString("nwId"), role)).execute();
        }
    }

    /**
     * Stores each entry of the user record's AssignedRoles as a role row of the user.
     */
    public static void insertRolesTable(NwDbConnection conn, Document userRecord) throws NwException {
        for (Document role : userRecord.getList(ASSIGNED_ROLES, Document.class, List.of())) {
            insertRow(conn, ROLES_TABLE, DataUtils.getUUID(), userRecord.getString("nwId"), role);
        }
    }

    static void insertRow(NwDbConnection conn, String table, String nwId, String headerId, Document record) throws NwException {
        NateService.getService().createInsertOperation(writer(conn), row(table, nwId, new Document(record).append("nwHeaderId", headerId)))
            .execute();
    }

    static void updateRow(NwDbConnection conn, String table, String nwId, Document record) throws NwException {
        NateService.getService().createUpdateOperation(writer(conn), row(table, nwId, record)).execute();
    }

    private static NateRecord row(String table, String nwId, Document record) {
        Document data = new Document(record);
        data.remove(ASSIGNED_ROLES);
        return new NateRecord.Builder().table(table).nwId(nwId).dataDocument(data).build();
    }

    /**
     * The context the record service writes in, on this connection (the context's to CLOUDAUTH),
     * which rolls the writes back when closed uncommitted.
     */
    private static NwContext writer(NwDbConnection conn) {
        ((NwDbJDBCConnection) conn).markWritten();
        return conn.getContext();
    }
}
