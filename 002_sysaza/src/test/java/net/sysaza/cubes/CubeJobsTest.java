/*
 * Checks the cube load, rebuild and data-deletion jobs end to end. The jobs are submitted as text
 * commands through StartHelper.run, and the resulting rows are counted with plain JDBC. start
 * creates the source, event and cube tables once. Before each test, records empties them, inserts
 * 1,201 orders stamped before now and 3 stamped an hour ahead, registers the cube with
 * CubeTestContinuous as its event table, and sets its status to INIT. Tests that need a different
 * setup overwrite the cube or status row through saveCube or setStatus before they submit.
 */
package net.sysaza.cubes;

import static net.sysaza.start.StartHelper.run;
import static net.sysaza.start.StartHelper.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwdb.jdbc.NwDbJDBCConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbTables;
import net.sysaza.start.SysazaStart;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwDateUtils;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The cube jobs typed at the start, over a cube fed by CubeTestOrders: 1,201 orders created an
 * hour before the load start, 3 created after it.
 */
class CubeJobsTest {

    /**
     * Cube name matched by the Cube field of every submitted job and by the status queries.
     */
    static final String CUBE = "CubeTest";
    /**
     * Tenant stripe written into every inserted row; it is sysaza when the Tenant property is
     * unset.
     */
    static final String TENANT = ConfigProperties.getProperty(String.class, "Tenant", "sysaza");

    @BeforeAll
    static void start() throws Exception {
        SysazaStart.register();
        for (String table : List.of("CubeTestOrders", "CubeTestContinuous", "CubeTestTransitional")) {
            NwDbTables.ensureTable(BdmType.TENANT, table);
        }
        NwDbTables.ensureTable(BdmType.TENANTCORE, "Cubes");
        NwDbTables.ensureTable(BdmType.TENANTCORE, "CubeActivationStatus");
    }

    @BeforeEach
    void records() throws Exception {
        sql("DELETE FROM tenant.cubetestorders");
        sql("DELETE FROM tenant.cubetestorders_audit");
        sql("DELETE FROM tenant.cubetestcontinuous");
        sql("DELETE FROM tenant.cubetesttransitional");
        // Order i is stamped one hour ago plus i milliseconds, so all times are distinct and all
        // fall before the load starts. For example, o1 is 59 min 59.999 s old and o1201 is 59 min
        // 58.799 s old.
        sql("INSERT INTO tenant.cubetestorders (nwid, nwtenantstripe, nwcreateddate, data) SELECT 'o' || i, ?,"
            + " now() - interval '1 hour' + i * interval '1 ms', jsonb_build_object('OrderNo', i) FROM generate_series(1, 1201) i", TENANT);
        // Three rows stamped an hour in the future, which the current load must leave out.
        sql("INSERT INTO tenant.cubetestorders (nwid, nwtenantstripe, nwcreateddate, data) SELECT 'late' || i, ?,"
            + " now() + interval '1 hour', '{}'::jsonb FROM generate_series(1, 3) i", TENANT);
        saveCube("CubeTestContinuous");
        // INIT status, with an InitStart one minute back, is the state each load test starts from.
        setStatus("INIT");
    }

    @Test
    void currentLoadMakesOneEventPerOrderBeforeTheStartInStepsOf500() throws Exception {
        Document job = run("submit V2_CUBE_LOAD {Cube:'CubeTest', loadType:'ENABLE_CURR_LOAD_MUTATION'}", 60);
        assertEquals("SUCCESS", job.getString("Status"));
        // 1,201 records in steps of 500 give 3 steps: 500, 500 and 201.
        assertEquals("Total record count being processed: 1201. Total step count: 3.", job.getString("Summary"));
        assertEquals(3, job.getList("Steps", Document.class).size());
        assertEquals(1201, count("tenant.cubetestcontinuous", "TRUE"));
        // No event may carry the RecordId of a late row.
        assertEquals(0, count("tenant.cubetestcontinuous", "data->>'RecordId' LIKE 'late%'"));
        assertEquals(1, count("tenantcore.cubeactivationstatus",
            "data->>'Cube' = 'CubeTest' AND data->>'Status' = 'READY' AND data ? 'FinishedLoadingDate'"));
    }

    @Test
    void aFailedStepTurnsTheCubeCorrupt() throws Exception {
        // Pointing the continuous table at a name that is not a table makes a step fail.
        saveCube("not a table");
        Document job = run("submit V2_CUBE_LOAD {Cube:'CubeTest', loadType:'ENABLE_CURR_LOAD_MUTATION'}", 60);
        assertEquals("FAILED", job.getString("Status"));
        assertEquals(1, count("tenantcore.cubeactivationstatus", "data->>'Cube' = 'CubeTest' AND data->>'Status' = 'CORRUPT'"));
    }

    @Test
    void historyLoadWritesEachStateChange() throws Exception {
        // o1 now ends in Closed, of type End. Its audit rows below hold Open 3 hours ago, Open
        // again 2.5 hours ago, and Approved 2 hours ago.
        sql("UPDATE tenant.cubetestorders SET data = '{\"znwWorkflowInstance\":{\"WorkflowCurrentState\":\"Closed\",\"WorkflowCurrentStateType\":\"End\"}}'"
            + " WHERE nwid = 'o1'");
        for (String[] state : new String[][] {{"Open", "3"}, {"Open", "2.5"}, {"Approved", "2"}}) {
            sql("INSERT INTO tenant.cubetestorders_audit (nwid, nwtenantstripe, nwcreateddate, data) VALUES ('o1', ?, now() - ? * interval '1 hour',"
                + " jsonb_build_object('znwWorkflowInstance', jsonb_build_object('WorkflowCurrentState', ?::text, 'WorkflowCurrentStateType', 'Step')))",
                TENANT, Double.valueOf(state[1]), state[0]);
        }
        Document job = run("submit V2_CUBE_LOAD {Cube:'CubeTest', loadType:'ENABLE_HIST_LOAD'}", 60);
        assertEquals("SUCCESS", job.getString("Status"));
        // Ordered by creation time, the events are Open to Approved and then Approved to Closed.
        // The repeated Open row adds no event, so only changes of state are written.
        assertEquals(List.of("Open>Approved", "Approved>Closed"), column("tenant.cubetestcontinuous",
            "(data->'Workflow'->>'FromState') || '>' || (data->'Workflow'->>'ToState')", "nwcreateddate"));
    }

    @Test
    void rebuildRunsCubeLoadLbAfterItsDependency() throws Exception {
        // The rebuild starts from status NEW, not the INIT that records set.
        setStatus("NEW");
        // A serial job taking at least 500 ms, whose id is passed to the rebuild as its
        // dependency.
        String before = run("submit V2_TEST_SERIAL {TestBatchJobName:'dep', TestBatchJobIterations:1, TestBatchJobDelay:500}").getString("nwId");
        Document job = run("submit V2_CUBE_REBUILD {CubeLoadAction:{Name:'CubeTest', LoadType:'ENABLE_CURR_LOAD_MUTATION'}, Dependencies:['" + before + "']}", 60);
        assertEquals("SUCCESS", job.getString("Status"));
        assertEquals("SUCCESS", run("job " + before).getString("Status"));
        // Polls up to 300 times at 100 ms, about 30 s, until the cube reads READY, so the load may
        // finish after the rebuild job reports SUCCESS.
        for (int i = 0; i < 300 && count("tenantcore.cubeactivationstatus", "data->>'Status' = 'READY' AND data->>'Cube' = 'CubeTest'") == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(1201, count("tenant.cubetestcontinuous", "TRUE"));

        // An unknown cube name must fail the rebuild with an error that names the cube.
        Document missing = run("submit V2_CUBE_REBUILD {CubeLoadAction:{Name:'NoSuchCube', LoadType:'ENABLE_CURR_LOAD_MUTATION'}}", 60);
        assertEquals("FAILED", missing.getString("Status"));
        assertTrue(missing.getList("Errors", Document.class).get(0).toJson().contains("NoSuchCube"));
    }

    @Test
    void dataDeletionEmptiesBothEventTablesAndResetsTheCube() throws Exception {
        // Gives the cube a transitional table, so deletion has two event tables to empty.
        sql("UPDATE tenantcore.cubes SET data = data || '{\"TransitionalTableName\":\"CubeTestTransitional\"}' WHERE data->>'Name' = 'CubeTest'");
        sql("INSERT INTO tenant.cubetestcontinuous (nwid, nwtenantstripe) VALUES ('e1', ?)", TENANT);
        sql("INSERT INTO tenant.cubetesttransitional (nwid, nwtenantstripe) VALUES ('e2', ?)", TENANT);
        Document job = run("submit V2_CUBE_DATA_DELETION {Cube:'CubeTest'}", 60);
        assertEquals("SUCCESS", job.getString("Status"));
        assertEquals(0, count("tenant.cubetestcontinuous", "TRUE") + count("tenant.cubetesttransitional", "TRUE"));
        assertEquals(1, count("tenantcore.cubeactivationstatus", "data->>'Cube' = 'CubeTest' AND data->>'Status' = 'NEW'"));
    }

    /**
     * Replaces the CubeTest definition with one primary data source, CubeTestOrders, and the given
     * continuous table name. The parameter is cast to text so that jsonb_build_object receives a
     * typed argument.
     */
    static void saveCube(String continuousTable) throws Exception {
        sql("DELETE FROM tenantcore.cubes WHERE data->>'Name' = 'CubeTest'");
        sql("INSERT INTO tenantcore.cubes (nwid, nwtenantstripe, data) VALUES ('cube-test', ?, jsonb_build_object('Name', 'CubeTest',"
            + " 'PrimaryDataSources', jsonb_build_array(jsonb_build_object('Table', 'CubeTestOrders')), 'ContinuousTableName', ?::text))",
            TENANT, continuousTable);
    }

    /**
     * Replaces the CubeTest status row with the given status, an InitStart one minute ago as an
     * ISO date-time, and ENABLE_CURR_LOAD_MUTATION as the last load action.
     */
    static void setStatus(String status) throws Exception {
        sql("DELETE FROM tenantcore.cubeactivationstatus WHERE data->>'Cube' = 'CubeTest'");
        sql("INSERT INTO tenantcore.cubeactivationstatus (nwid, nwtenantstripe, data) VALUES ('cube-test-status', ?, jsonb_build_object('Cube',"
            + " 'CubeTest', 'Status', ?::text, 'InitStart', ?::text,"
            + " 'PerformedLoadAction', 'ENABLE_CURR_LOAD_MUTATION'))", TENANT, status,
            NwDateUtils.toISODateTime(ZonedDateTime.now().minusMinutes(1)));
    }

    /**
     * Selects count(*) as text through column and parses the single value it returns.
     */
    static int count(String table, String where) throws Exception {
        return Integer.parseInt(column(table, "count(*)::text", null, where).get(0));
    }

    static List<String> column(String table, String expression, String orderBy) throws Exception {
        return column(table, expression, orderBy, "TRUE");
    }

    /**
     * Builds SELECT expression FROM table WHERE where by string concatenation, adding ORDER BY
     * only when orderBy is not null. It reads column 1 of each row as a string, and
     * try-with-resources closes the result set and connection.
     */
    static List<String> column(String table, String expression, String orderBy, String where) throws Exception {
        List<String> values = new ArrayList<>();
        try (Connection connection = NwDbJDBCConnection.openJdbc();
             ResultSet rs = connection.createStatement().executeQuery("SELECT " + expression + " FROM " + table + " WHERE " + where
                 + (orderBy == null ? "" : " ORDER BY " + orderBy))) {
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        }
        return values;
    }
}
