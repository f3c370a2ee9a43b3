/*
 * Stand-in for test-tenant provisioning. The real class builds a whole tenant (zone, users,
 * seeded data) on a cloud server for each test run. This one provisions nothing: a tenant
 * configuration is a ServerTestSuite row naming a tenant, zone and base user already in place
 * (ServerTestSuite, TestTenant, TestZone, TestBaseUser). A run hands that tenant back with a new
 * password, recorded as a ServerTestSuiteRun row (ServerTestSuite = the run's name,
 * ServerTestSuiteConfiguration, ServerTestSuiteType, ServerTestStatus, TestTenant, TestZone,
 * TestBaseUser, TestPassword, TestOwner, TestActualUsers); release and destroy only mark that row
 * Released or Destroyed.
 */
package net.sysaza.dataaccess.testsuite;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.sysaza.automation.NwSysAutomationException;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwSysDBException;
import net.sysaza.nwdb.jdbc.NwDbJDBCConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.nwdb.nwdbimpl.NwDbTables;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class TestSuitePrep {

    private static final String SUITE_TABLE = "ServerTestSuite";
    private static final String RUN_TABLE = "ServerTestSuiteRun";

    private final NwContext nwCtx;
    private final String user;
    private String suiteName;
    private String suiteNwId;
    private String testUser;
    private String tenant;
    private String primaryZone;
    private String password;

    public TestSuitePrep(NwContext nwCtx, String user) {
        this.nwCtx = nwCtx;
        this.user = user;
    }

    /**
     * Starts a run of the named tenant configuration and records it.
     */
    public void autoCreateRun(String configuration, String suiteType, String owner, boolean base) throws NwException {
        try (NwDbConnection conn = NwDbConnection.getUncachedConnection(nwCtx, BdmType.CLOUDTENANTADMIN)) {
            Document config = getRecord(conn, SUITE_TABLE, configuration, SUITE_TABLE, BdmType.CLOUDTENANTADMIN, false);
            if (config == null) {
                throw new NwSysAutomationException(NwSysAutomationException.ErrorCode.ENVIRONMENT_TYPE_NOT_FOUND, configuration);
            }
            String runId = DataUtils.getUUID();
            suiteName = configuration + "-" + runId;
            testUser = config.getString("TestBaseUser");
            tenant = config.getString("TestTenant");
            primaryZone = config.getString("TestZone");
            password = DataUtils.getUUID();
            List<Document> actualUsers = new ArrayList<>();
            actualUsers.add(new Document("TestActualUser", testUser));
            Document run = new Document(SUITE_TABLE, suiteName)
                .append("ServerTestSuiteConfiguration", configuration)
                .append("ServerTestSuiteType", suiteType)
                .append("ServerTestStatus", "Active")
                .append("TestTenant", tenant)
                .append("TestZone", primaryZone)
                .append("TestBaseUser", testUser)
                .append("TestPassword", password)
                .append("TestOwner", owner != null ? owner : user)
                .append("TestActualUsers", actualUsers);
            write(conn, RUN_TABLE, runId, run, true);
            conn.commit();
            suiteNwId = runId;
        }
    }

    public String getSuiteName() {
        return suiteName;
    }

    public String getUser() {
        return testUser;
    }

    public String getTenant() {
        return tenant;
    }

    public String getPrimaryZone() {
        return primaryZone;
    }

    public String getSuiteNwId() {
        return suiteNwId;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Marks this object's run destroyed; nothing to do when no run was created.
     */
    public void destroyRunTestSuite(boolean wait) throws NwException {
        if (suiteNwId != null) {
            destroyRunTestSuite(suiteNwId);
        }
    }

    public void destroyRunTestSuite(String runNwId) throws NwException {
        setStatus(nwCtx, runNwId, "Destroyed");
    }

    public static void releaseTestSuite(NwContext nwCtx, String runNwId) throws NwException {
        setStatus(nwCtx, runNwId, "Released");
    }

    /**
     * The first row of the table whose field holds the value, or null.
     */
    public static Document getRecord(NwDbConnection conn, String field, String value, String table, BdmType bdmType,
        boolean forUpdate) throws NwException {
        try (NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(conn.getContext(), new NwDbTableTypeEntry(table, bdmType))
            .setFilterCriteria(new Document(field, value))
            .setSkipTenancy(true)
            .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
            .setForUpdate(forUpdate)
            .build().execute(conn)) {
            return resultSet.hasNext() ? resultSet.next() : null;
        }
    }

    public static Document getRecordLock(NwDbConnection conn, String field, String value, String table) throws NwException {
        return getRecord(conn, field, value, table, BdmProcessor.createBdmProcessor(conn.getContext(), table).getBdmType(), true);
    }

    public static List<String> createUserList(List<Document> actualUsers) {
        List<String> users = new ArrayList<>();
        if (actualUsers != null) {
            for (Document actualUser : actualUsers) {
                users.add(actualUser.getString("TestActualUser"));
            }
        }
        return users;
    }

    public static void updateRecord(NwDbConnection conn, Document record, String table, String nwId) throws NwException {
        write(conn, table, nwId, record, false);
    }

    private static void setStatus(NwContext nwCtx, String runNwId, String status) throws NwException {
        try (NwDbConnection conn = NwDbConnection.getUncachedConnection(nwCtx, BdmType.CLOUDCOREADMIN)) {
            Document run = getRecord(conn, "nwId", runNwId, RUN_TABLE, BdmType.CLOUDCOREADMIN, true);
            if (run != null) {
                run.put("ServerTestStatus", status);
                write(conn, RUN_TABLE, runNwId, run, false);
                conn.commit();
            }
        }
    }

    /**
     * Writes in the connection's transaction, which the record service (it writes on the context's
     * connection to the table's store) cannot: updateRecord's caller locks the row and commits on a
     * connection of another store, and a run is written and marked on a connection of its own.
     */
    private static void write(NwDbConnection conn, String table, String nwId, Document record, boolean insert) throws NwException {
        BdmType bdmType = BdmProcessor.createBdmProcessor(conn.getContext(), table).getBdmType();
        NwDbTables.ensureTable(bdmType, table);
        Document data = new Document(record);
        data.keySet().removeAll(NateService.SYSTEM_FIELDS);
        String sql = insert
            ? "INSERT INTO " + NwDbTables.qualified(bdmType, table) + " (data, nwid) VALUES (?::jsonb, ?)"
            : "UPDATE " + NwDbTables.qualified(bdmType, table) + " SET data = ?::jsonb, nwlastmodifieddate = clock_timestamp() WHERE nwid = ?";
        NwDbJDBCConnection jdbc = (NwDbJDBCConnection) conn;
        try (PreparedStatement statement = jdbc.getDbConnection().prepareStatement(sql)) {
            statement.setString(1, data.toJson());
            statement.setString(2, nwId);
            jdbc.markWritten();
            statement.executeUpdate();
        } catch (SQLException ex) {
            throw new NwSysDBException(ex, NwSysDBException.ErrorCode.STATEMENT_FAILED, ex.getMessage());
        }
    }
}
