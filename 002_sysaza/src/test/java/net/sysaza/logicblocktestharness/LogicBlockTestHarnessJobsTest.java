/*
 * Drives the logic block test harness end to end: start commands launch test runs, and StartHelper
 * fetch reads back the results, run rows, group results and coverage the harness writes. A test
 * header is a document naming a primary block and pointing at detail rows, one per run of a test
 * block; group builds stored headers and links them into a group. Single launches are waited on
 * through their job, while group results are polled, since the group submit returns before its
 * tests end. The primary block is TotalLb and the test blocks are TotalTestLb and its failing
 * subclass.
 */
package net.sysaza.logicblocktestharness;

import static net.sysaza.start.StartHelper.fetch;
import static net.sysaza.start.StartHelper.insert;
import static net.sysaza.start.StartHelper.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import net.sysaza.start.SysazaStart;
import net.sysaza.utilities.ConfigProperties;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The logic block test harness jobs, typed at the start as a person would, over records put in
 * through the data layer.
 */
class LogicBlockTestHarnessJobsTest {

    /**
     * Blocks are named to the harness by fully qualified class name.
     */
    static final String PRIMARY = TotalLb.class.getName();
    static final String PASSING = TotalTestLb.class.getName();
    static final String FAILING = TotalTestLb.Failing.class.getName();

    @BeforeAll
    static void start() throws Exception {
        SysazaStart.register();
        // Each of the three blocks gets a LogicBlocks record with LineCount 1 before any test
        // runs; the coverage checks below are made against these records.
        for (String lb : List.of(PRIMARY, PASSING, FAILING)) {
            insert("LogicBlocks", new Document("LogicBlock", lb).append("LineCount", 1));
        }
    }

    /**
     * A test header (not stored) with one run a test logic block, named uniquely.
     */
    static Document header(String... testLbs) throws Exception {
        // A random header id keeps the detail rows and the derived test name apart from other
        // tests and earlier runs.
        String headerId = UUID.randomUUID().toString();
        for (int i = 0; i < testLbs.length; i++) {
            // InternalSeq numbers the runs from 1 in argument order, so the first block passed is
            // run 1.
            insert("NWATLBHarnessDetail", new Document("nwHeaderId", headerId).append("InternalSeq", i + 1)
                .append("NWATLBRunLBName", testLbs[i]).append("TableSchema", "Orders").append("NWATLBTestName", "run" + i));
        }
        // NWATLBTestName is what resultHeader later searches on, so it has to be unique.
        return new Document("nwId", headerId).append("NWATLBTestName", "T-" + headerId).append("NWATLBPrimaryLB", PRIMARY);
    }

    static Document launch(String launcher, Document header) {
        // The lb command runs the launcher block on the header and answers with Success and, in
        // OutputRecordData, the JobId of the batch job.
        Document launched = run("lb " + launcher + " " + header.toJson());
        assertTrue(launched.getBoolean("Success"), launched::toJson);
        String jobId = launched.get("OutputRecordData", Document.class).getString("JobId");
        Document job = run("wait " + jobId + " 60");
        // The job reaches SUCCESS even when the test inside it fails; pass or fail is read from
        // the result records, not from the job.
        assertEquals("SUCCESS", job.getString("Status"));
        return job;
    }

    static Document resultHeader(Document header) throws Exception {
        // The first result row for the header's test name; with no row, get(0) throws.
        return fetch("NWATLBResults", new Document("NWATLBTestName", header.getString("NWATLBTestName"))).get(0);
    }

    static Document groupResult(String groupName) throws Exception {
        // Gives up after 60 seconds of polling every 200 milliseconds.
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            List<Document> rows = fetch("NWATLBGroupResults", new Document("NWATLogicBlockTestGroupName", groupName));
            // A row can exist before its status is final, so only PASSED or FAILED ends the wait.
            if (!rows.isEmpty() && List.of("PASSED", "FAILED").contains(rows.get(0).getString("NWATLBResultStatus"))) {
                return rows.get(0);
            }
            Thread.sleep(200);
        }
        throw new AssertionError("The group " + groupName + " did not end");
    }

    @Test
    void submitLauncherRunsEachRunAndRecordsCoverage() throws Exception {
        // Two runs of the passing test block: each run makes one passing assertion, so runs and
        // validations both come to 2.
        Document header = header(PASSING, PASSING);
        launch("NWATLBSubmitTestLauncher", header);

        Document result = resultHeader(header);
        assertEquals("PASSED", result.getString("NWATLBResultStatus"));
        assertEquals(2, result.getInteger("NWATLBResultRunsTotal"));
        assertEquals(2, result.getInteger("NWATLBResultRunsPassed"));
        assertEquals(2, result.getInteger("NWATLBRunValidationsPassed"));
        assertNotNull(result.getString("NWATLBResultTimeEnd"));
        assertEquals(1.0, result.getDouble("NWATLBPercentCovered"));
        assertEquals(2, fetch("NWATLBResultsRun", new Document("nwHeaderId", result.getString("nwId"))).size());
        List<Document> contributions = fetch("NWATLBContributingTests", new Document("NWATLBTestName", header.getString("NWATLBTestName")));
        // TotalTestLb calls TotalLb, so the contributing tests name both blocks; both lists are
        // sorted so row order does not matter.
        assertEquals(List.of(PASSING, PRIMARY).stream().sorted().toList(),
            contributions.stream().map(c -> c.getString("LogicBlock")).sorted().toList());
    }

    @Test
    void failingAssertionFailsTheTestWithTheFormattedDetail() throws Exception {
        // The failing block is run 1 and the passing one run 2, so exactly one run fails.
        Document header = header(FAILING, PASSING);
        launch("NWATLBSubmitTestLauncher", header);

        Document result = resultHeader(header);
        assertEquals("FAILED", result.getString("NWATLBResultStatus"));
        assertEquals(1, result.getInteger("NWATLBResultRunsFailed"));
        Document failedRun = fetch("NWATLBResultsRun", new Document("nwHeaderId", result.getString("nwId"))).stream()
            .filter(r -> r.getString("NWATLBUnitTestLB").equals(FAILING)).findFirst().orElseThrow();
        assertEquals("FAILED", failedRun.getString("NWATLBResultStatus"));
        // The detail is built from the assertion's expected rawValue 13 and actual Total 12.
        assertTrue(failedRun.getString("NWATLBRunResultFailureDetail").contains("Expected 13 to equal 12."));
    }

    @Test
    void failFastSkipsTheRunsAfterAFailure() throws Exception {
        // With fast fail on, the failure in run 1 stops run 2: it counts as skipped and gets no
        // run row, leaving one.
        Document header = header(FAILING, PASSING).append("NWATLBFastFail", true);
        launch("NWATLBSubmitTestLauncher", header);

        Document result = resultHeader(header);
        assertEquals("FAILED", result.getString("NWATLBResultStatus"));
        assertEquals(1, result.getInteger("NWATLBResultRunsSkipped"));
        assertEquals(1, fetch("NWATLBResultsRun", new Document("nwHeaderId", result.getString("nwId"))).size());
    }

    @Test
    void debugLauncherNeedsAnEnvironmentAndRunsInTheTestTenant() throws Exception {
        // With no NWATEnvironmentType on the header the debug launcher refuses and explains in
        // Messages.
        Document refused = run("lb NWATLBDebugTestLauncher " + header(PASSING).toJson());
        assertFalse(refused.getBoolean("Success"));
        assertFalse(refused.getList("Messages", Document.class).isEmpty());

        String env = "LBTH-" + UUID.randomUUID();
        // The setup record for env is Active and names base zone elsewhere; the server test suite
        // record maps env to this tenant and zone, which the debug job runs in.
        insert("NWATAutomationSetup", new Document("NWATEnvironmentType", env).append("NWATTenantConfiguration", env)
            .append("NWATUseSystemContext", false).append("NWATBaseZone", "elsewhere")
            .append("znwWorkflowInstance", new Document("WorkflowCurrentStateType", "Active")));
        insert("ServerTestSuite", new Document("ServerTestSuite", env).append("TestTenant", ConfigProperties.getProperty("Tenant"))
            .append("TestZone", ConfigProperties.getProperty("Zone")).append("TestBaseUser", "lbth-base-user"));
        Document header = header(PASSING).append("NWATEnvironmentType", env);
        Document launched = run("lb NWATLBDebugTestLauncher " + header.toJson());
        // Success is not asserted here; the check is that the launcher's first message mentions
        // the setup's base zone.
        assertTrue(launched.getList("Messages", Document.class).get(0).getString("ErrorDescription").contains("elsewhere"));
        // Waits for the debug job so its result record exists before it is read.
        run("wait " + launched.get("OutputRecordData", Document.class).getString("JobId") + " 60");

        Document result = resultHeader(header);
        // The debug launcher marks its result DEBUG_FLOW.
        assertEquals("DEBUG_FLOW", result.getString("NWATLBTestType"));
        assertEquals("PASSED", result.getString("NWATLBResultStatus"));
    }

    /**
     * A stored group of three stored tests (the last one failing if asked), under a unique name;
     * its record, as a group is submitted.
     */
    static Document group(boolean oneFails) throws Exception {
        // The group name is unique, since groupResult finds results by name only.
        String name = "G-" + UUID.randomUUID();
        String groupId = insert("NWATLBHarnessHeaderGroup", new Document("NWATLogicBlockTestGroupName", name));
        for (int i = 0; i < 3; i++) {
            // Only the third test fails, and only when oneFails is set; each header is stored
            // here, unlike in single launches.
            Document header = header(oneFails && i == 2 ? FAILING : PASSING);
            insert("NWATLBHarnessHeader", header);
            // Group links point at tests by test name, not by id.
            insert("NWATLBHarnessDetailGroup", new Document("nwHeaderId", groupId).append("NWATLBTestHarnessName", header.getString("NWATLBTestName")));
        }
        return new Document("nwId", groupId).append("NWATLogicBlockTestGroupName", name);
    }

    @Test
    void sequentialGroupRunsEachTestThenTheFinishJob() throws Exception {
        Document passing = group(false);
        // The sys command submits the group and returns a JobId at once; the results come later,
        // hence groupResult.
        Document submitted = run("sys LOGIC_BLOCK_TEST_GROUP_SUBMIT " + passing.toJson());
        assertNotNull(submitted.getString("JobId"), submitted::toJson);
        Document result = groupResult(passing.getString("NWATLogicBlockTestGroupName"));
        assertEquals("PASSED", result.getString("NWATLBResultStatus"));
        assertEquals(3, result.getInteger("NWATLBResultRunsTotal"));
        assertEquals(3, result.getInteger("NWATLBResultRunsPassed"));
        assertEquals(0, result.getInteger("NWATLBResultRunsSkipped"));
        List<Document> runs = fetch("NWATLBGroupResultsRun", new Document("nwHeaderId", result.getString("nwId")));
        assertEquals(3, runs.size());
        // Each group run row records in NWTTestNwId the id of the test it ran, distinct from the
        // row's own id.
        assertTrue(runs.stream().allMatch(r -> r.getString("NWTTestNwId") != null && !r.getString("NWTTestNwId").equals(r.getString("nwId"))));

        Document failing = group(true);
        run("sys LOGIC_BLOCK_TEST_GROUP_SUBMIT " + failing.toJson());
        Document failed = groupResult(failing.getString("NWATLogicBlockTestGroupName"));
        assertEquals("FAILED", failed.getString("NWATLBResultStatus"));
        // The failing group ends FAILED with its one failing test counted.
        assertEquals(1, failed.getInteger("NWATLBResultRunsFailed"));
    }

    @Test
    void parallelGroupOfPassingAndFailingTestsCountsEachTest() throws Exception {
        // the tests run at the same time and each writes its coverage and results
        Document group = group(true);
        // The whole group goes in as TestDefinition, and the job shows one step per test, three in
        // all.
        String jobId = run("submit V2_LOGIC_BLOCK_TEST_PARALLEL {TestDefinition:" + group.toJson() + "}").getString("nwId");
        Document job = run("wait " + jobId + " 90");
        // The parallel job itself succeeds even though one of its tests fails.
        assertEquals("SUCCESS", job.getString("Status"), job::toJson);
        assertEquals(3, job.getList("Steps", Document.class).size());
        Document result = groupResult(group.getString("NWATLogicBlockTestGroupName"));
        assertEquals("FAILED", result.getString("NWATLBResultStatus"));
        // No fast fail here, so the failure skips nothing: 2 passed, 1 failed, 0 skipped.
        assertEquals(List.of(2, 1, 0), List.of(result.getInteger("NWATLBResultRunsPassed"),
            result.getInteger("NWATLBResultRunsFailed"), result.getInteger("NWATLBResultRunsSkipped")));
    }

    @Test
    void deletingATestsCoverageTakesOutItsCounts() throws Exception {
        Document header = header(PASSING);
        launch("NWATLBSubmitTestLauncher", header);
        String testName = header.getString("NWATLBTestName");
        // One run gives two contributing rows, one for TotalTestLb and one for TotalLb, which it
        // called.
        assertEquals(2, fetch("NWATLBContributingTests", new Document("NWATLBTestName", testName)).size());

        // Removes the coverage entries the named test made.
        run("sys LOGIC_BLOCK_TEST_DELETE_ACTION_COVERAGE_BY_TEST_NAME {NWATLBTestName:'" + testName + "'}");
        assertEquals(0, fetch("NWATLBContributingTests", new Document("NWATLBTestName", testName)).size());
        Document coverage = fetch("NWATLBActionCoverage", new Document("LogicBlock", PASSING)).get(0);
        // The test block's action coverage remains but no longer names the deleted test.
        assertFalse(coverage.toJson().contains(testName));
    }
}
