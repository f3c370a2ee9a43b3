/*
 * Runs the application test jobs end to end, typing command lines as a person would and checking
 * the rows that the jobs leave behind. start registers the program and seeds the shared
 * configuration, user, setup and application rows once. The action, flow and suite helpers build
 * header and detail rows that point at one another by name. Most tests then send a sys or lb line
 * and poll result and metrics tables with await, until or finishedHeader, because the jobs finish
 * asynchronously. Every name carries the RUN suffix or a fresh UUID part, so rows from earlier
 * runs in the same store are not matched.
 */
package net.sysaza.automation;

import static net.sysaza.start.StartHelper.context;
import static net.sysaza.start.StartHelper.fetch;
import static net.sysaza.start.StartHelper.insert;
import static net.sysaza.start.StartHelper.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.sysaza.dataaccess.attachment.AttachmentCrossReference;
import net.sysaza.dataaccess.attachment.AttachmentService;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod.MethodType;
import net.sysaza.dataaccess.logicblocks.SystemLibraryRegistry;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.start.SysazaStart;
import net.sysaza.utilities.ConfigProperties;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The application test jobs, typed at the start as a person would, over records put in through
 * the data layer; the test agent is the stand-in of stubs/nw-app-test.
 */
class AppTestJobsTest {

    /**
     * Eight characters of a random UUID, shared by every record of this test class run.
     */
    static final String RUN = UUID.randomUUID().toString().substring(0, 8);
    static final String ENV = "E2E-" + RUN;
    static final String APP = "App-" + RUN;

    /**
     * register comes first so the commands typed below find their factories and methods. The setup
     * row ties ENV to the ServerTestSuite configuration, whose tenant, zone and base user are
     * seeded next to it.
     */
    @BeforeAll
    static void start() throws Exception {
        SysazaStart.register();
        String config = "cfg-" + RUN;
        insert("ServerTestSuite", new Document("ServerTestSuite", config).append("TestTenant", "tt-" + RUN)
            .append("TestZone", "tz-" + RUN).append("TestBaseUser", "base-" + RUN));
        insert("znwUsers", new Document("UserName", "base-" + RUN));
        insert("NWATAutomationSetup", new Document("NWATEnvironmentType", ENV).append("NWATTenantConfiguration", config)
            .append("NWATUseSystemContext", false).append("znwWorkflowInstance", new Document("WorkflowCurrentStateType", "Active")));
        insert("Applications", new Document("ApplicationName", APP).append("Lifecycle", "base")
            .append("ApplicationStyle", "Full App").append("ApplicationType", "Standard"));
    }

    /**
     * The rows that are done, once there are any, waiting up to two minutes.
     */
    static List<Document> await(String table, Document filter, Predicate<Document> done) throws Exception {
        // Polls every 250 ms for up to 120 seconds. It returns the first non-empty list of rows
        // that match the filter and satisfy done, and otherwise throws an AssertionError that
        // names the table and filter. With d -> true it returns the first non-empty fetch.
        long end = System.currentTimeMillis() + 120_000;
        while (System.currentTimeMillis() < end) {
            List<Document> rows = fetch(table, filter).stream().filter(done).toList();
            if (!rows.isEmpty()) {
                return rows;
            }
            Thread.sleep(250);
        }
        throw new AssertionError("Nothing done in " + table + " for " + filter.toJson());
    }

    /**
     * Waits up to two minutes for the condition.
     */
    static void until(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 120_000;
        // The condition is checked before the deadline, so a condition that is already true
        // returns without sleeping. A late one fails through assertTrue rather than by throwing
        // AssertionError the way await does.
        while (!condition.call()) {
            assertTrue(System.currentTimeMillis() < end, "Waited too long");
            Thread.sleep(250);
        }
    }

    /**
     * The header's detail rows, in order, once there are that many.
     */
    static List<Document> details(Document header, int count) throws Exception {
        Document filter = new Document("nwHeaderId", header.getString("nwId"));
        // Waits for at least count rows, then fetches again and sorts by InternalSeq ascending.
        // All rows are returned, so there may be more than count.
        until(() -> fetch("NWATTestResultsDetail", filter).size() >= count);
        return fetch("NWATTestResultsDetail", filter).stream()
            .sorted((a, b) -> a.getInteger("InternalSeq") - b.getInteger("InternalSeq")).toList();
    }

    static List<String> attachments(Document header) {
        try (NwContext nwCtx = context()) {
            return AttachmentService.getService().getDescriptorListing(nwCtx, "NWATTestResultsHeader", header.getString("nwId"))
                .stream().map(AttachmentCrossReference::getAttachmentName).toList();
        }
    }

    /**
     * An action of the application whose steps are detail steps of these types.
     */
    static String action(String name, String... stepTypes) throws Exception {
        String nwId = insert("NWATTestActionsHeader", new Document("NWATTestActionNameHD", name).append("ApplicationName", APP));
        for (int i = 0; i < stepTypes.length; i++) {
            // Steps get InternalSeq 50, 100, 150 and so on, with values "v0", "v1" and so on. For
            // example, action(n, "set", "saverow") gives set at 50 and saverow at 100.
            insert("NWATTestActionSteps", new Document("nwHeaderId", nwId).append("InternalSeq", 50 * (i + 1))
                .append("NWATActionGroup", "detail").append("NWATActionType", stepTypes[i])
                .append("NWATActionValue", new Document("dataItemTestValue", "v" + i)));
        }
        return nwId;
    }

    static void flow(String name, String... actions) throws Exception {
        String nwId = insert("NWATTestFlowHeader", new Document("NWATTestFlowName", name).append("ApplicationName", APP));
        for (int i = 0; i < actions.length; i++) {
            // Flow details are numbered from 1 and name their actions through
            // NWATTestActionNameLookup.
            insert("NWATTestFlowDetail", new Document("nwHeaderId", nwId).append("InternalSeq", i + 1).append("NWATTestActionNameLookup", actions[i]));
        }
    }

    /**
     * A suite of these flows; the fields in extra are put on its header.
     */
    static String suite(String name, Document extra, String... flows) throws Exception {
        Document header = new Document("NWATTestSuiteName", name).append("NWATEnvironmentType", ENV)
            .append("SystemGroup", "Automation").append("ProductModule", "Tests").append("TestArea", "area-" + RUN);
        // Fields in extra replace the defaults above; the nightly test passes its own TestArea
        // this way, which replaces "area-" + RUN.
        header.putAll(extra);
        String nwId = insert("NWATTestSuiteHeader", header);
        for (int i = 0; i < flows.length; i++) {
            insert("NWATTestSuiteDetail", new Document("nwHeaderId", nwId).append("InternalSeq", i + 1).append("NWATTestFlowNameLookup", flows[i]));
        }
        return nwId;
    }

    /**
     * A suite of two flows: the first of two passing actions, the second of one action that fails
     * when failing.
     */
    static String twoFlowSuite(String name, Document extra, boolean failing) throws Exception {
        // A new id for each call keeps action and flow names apart when one test builds several
        // suites.
        String id = UUID.randomUUID().toString().substring(0, 8);
        action("Open-" + id, "set", "validate");
        action("Save-" + id, "saverow");
        // Only the third action changes with failing, by taking the step type frobnicate; the
        // suite test expects that action to be the single failure.
        action("Check-" + id, failing ? "frobnicate" : "validate");
        flow("Enter-" + id, "Open-" + id, "Save-" + id);
        flow("Verify-" + id, "Check-" + id);
        return suite(name, extra, "Enter-" + id, "Verify-" + id);
    }

    static Document finishedHeader(String suiteName) throws Exception {
        // Returns the first header for the suite whose status has left both Initialized and
        // Running.
        return await("NWATTestResultsHeader", new Document("NWATTestSuiteName", suiteName),
            h -> !List.of("Initialized", "Running").contains(h.getString("NWATTestResultStatus"))).get(0);
    }

    /**
     * The failing two-flow suite must end Failure with 2 successes, 1 failure and category "12",
     * and with three detail rows in action order. The same suite built to pass and run through
     * APP_TEST_OPTIONS, which takes NWATTestId and Lifecycle in place of nwId, must end Success.
     */
    @Test
    void suiteRunStoresItsResultsAndFiles() throws Exception {
        String name = "Suite-" + UUID.randomUUID();
        String nwId = twoFlowSuite(name, new Document(), true);
        run("sys APP_TEST {nwId:'" + nwId + "'}");

        Document header = finishedHeader(name);
        assertEquals("Failure", header.getString("NWATTestResultStatus"), header::toJson);
        assertEquals(2, header.getInteger("NWATTestActionSuccesses"));
        assertEquals(1, header.getInteger("NWATTestActionFailures"));
        assertEquals("12", header.getString("NWATTestFailureCategory"));
        List<Document> details = details(header, 3);
        assertEquals(3, details.size());
        assertEquals(List.of("Success", "Success", "Failure"), details.stream().map(d -> d.getString("NWATTestActionStatus")).toList());
        // The listing is read again until BrowserConsoleLog.txt appears, and only then are the
        // other files counted.
        until(() -> attachments(header).contains("BrowserConsoleLog.txt"));
        List<String> files = attachments(header);
        assertEquals(2, files.stream().filter(f -> f.endsWith("-GeneratedTest.e2e-spec.ts")).count(), files::toString);
        assertTrue(files.contains("fullLog.txt"), files::toString);

        String optionsName = "Options-" + UUID.randomUUID();
        String optionsId = twoFlowSuite(optionsName, new Document(), false);
        run("sys APP_TEST_OPTIONS {NWATTestId:'" + optionsId + "', Lifecycle:'base'}");
        assertEquals("Success", finishedHeader(optionsName).getString("NWATTestResultStatus"));
    }

    /**
     * The report test names a report, "NoReport-" plus the id, that has no Reports record. The
     * flow detail points at the report test through NWATRTestNameLookup rather than at an action,
     * and the run must end with failure category "40" and the FAILED line in its log.
     */
    @Test
    void reportTestsAreAnsweredOverTheMessagePort() throws Exception {
        String id = UUID.randomUUID().toString().substring(0, 8);
        insert("NWATRReportTest", new Document("NWATRTestName", "RT-" + id).append("NWATRReportNameLookup", "NoReport-" + id)
            .append("ReportAppName", APP).append("SystemGroup", "Automation").append("Lifecycle", "base"));
        String flowId = insert("NWATTestFlowHeader", new Document("NWATTestFlowName", "Reports-" + id).append("ApplicationName", APP));
        insert("NWATTestFlowDetail", new Document("nwHeaderId", flowId).append("InternalSeq", 1).append("NWATRTestNameLookup", "RT-" + id));
        String name = "ReportSuite-" + id;
        run("sys APP_TEST {nwId:'" + suite(name, new Document(), "Reports-" + id) + "'}");

        // The report has no layout, so the server answers that the report test failed.
        Document header = finishedHeader(name);
        assertEquals("40", header.getString("NWATTestFailureCategory"), header::toJson);
        assertTrue(header.getString("NWATTestResultLog").contains("Report test RT-" + id + " ended FAILED"), header::toJson);
    }

    /**
     * The processor is built directly with type SUITE, and processTest must throw NO_FLOWS_FOUND.
     * The results Summary must already begin with "Test: " and the suite name when it throws.
     */
    @Test
    void suiteWithoutFlowsEndsWithTheNoFlowsError() throws Exception {
        String name = "Empty-" + UUID.randomUUID();
        String nwId = suite(name, new Document());
        try (NwContext nwCtx = context()) {
            ApplicationTestingProcessor processor = new ApplicationTestingProcessor(nwCtx, ApplicationTestingType.SUITE, new Document("nwId", nwId), -1);
            NwSysAutomationException error = assertThrows(NwSysAutomationException.class, processor::processTest);
            assertEquals(NwSysAutomationException.ErrorCode.NO_FLOWS_FOUND, error.getErrorCode());
            assertTrue(processor.getResults().getString("Summary").startsWith("Test: " + name));
        }
    }

    /**
     * The action has two steps, yet exactly one result detail row is expected, under a header
     * named after the action.
     */
    @Test
    void actionRunIsNamedAfterTheAction() throws Exception {
        String name = "Single-" + UUID.randomUUID();
        String nwId = action(name, "set", "saverow");
        run("sys APP_TEST_ACTION {nwId:'" + nwId + "'}");
        Document header = finishedHeader(name);
        assertEquals("Success", header.getString("NWATTestResultStatus"), header::toJson);
        assertEquals(1, details(header, 1).size());
    }

    static Document finishedBatch(String batchTestName) throws Exception {
        // Returns the first metrics row for the batch name whose progress is Completed or Failed.
        return await("ActiveJobMetrics", new Document("BatchTestName", batchTestName),
            m -> List.of("Completed", "Failed").contains(m.getString("BatchJobProgress"))).get(0);
    }

    /**
     * Two nightly suites in a fresh TestArea, one passing and one failing, must give metrics of 2
     * suites, 2 run, 1 successful and 1 failed. The run number from those metrics is then used to
     * find the failed header and the reruns.
     */
    @Test
    void nightlyRunsEachSuiteAndRerunsTheFailures() throws Exception {
        String area = "nightly-" + UUID.randomUUID();
        String passing = "NightlyOk-" + UUID.randomUUID();
        String failing = "NightlyBad-" + UUID.randomUUID();
        twoFlowSuite(passing, new Document("NWATTNightlyRun", true).append("TestArea", area), false);
        twoFlowSuite(failing, new Document("NWATTNightlyRun", true).append("TestArea", area), true);
        String batchName = "Nightly " + area;
        run("sys APP_TEST_NIGHTLY {NWATTNightlyRun:true, TestArea:'" + area + "', BatchTestName:'" + batchName + "'}");

        Document metrics = finishedBatch(batchName);
        int runNumber = metrics.getInteger("NWATTestBatchRunNumber");
        assertEquals("Completed", metrics.getString("BatchJobProgress"));
        assertEquals(2, metrics.getInteger("NWATTotalNumberTestSuites"));
        assertEquals(2, metrics.getInteger("NWATTotalTestSuitesRun"));
        assertEquals(1, metrics.getInteger("NWATTestSuitesSuccessful"));
        assertEquals(1, metrics.getInteger("NWATTestSuitesFailed"));
        assertEquals("Success", finishedHeader(passing).getString("NWATTestResultStatus"));
        // The failed suite's header of this run; the job's own rerun adds another.
        Document failed = await("NWATTestResultsHeader", new Document("NWATTestSuiteName", failing),
            h -> ((Number) h.get("NWATTestBatchRunNumber")).intValue() == runNumber
                && !List.of("Initialized", "Running").contains(h.getString("NWATTestResultStatus"))).get(0);
        assertEquals("Failure", failed.getString("NWATTestResultStatus"));

        // The job queues one rerun of the failed suite; the logic block queues another.
        Document rerun = run("lb AutomationTestRerun {NWATTestBatchRunNumber:" + runNumber + "}");
        assertTrue(rerun.getBoolean("Success"), rerun::toJson);
        List<Document> reruns = List.of();
        long end = System.currentTimeMillis() + 120_000;
        // Polls for up to 120 seconds until there are at least two rerun metrics rows and all of
        // them are Completed. The size check after the loop catches a timeout.
        while ((reruns.size() < 2 || !reruns.stream().allMatch(m -> "Completed".equals(m.getString("BatchJobProgress"))))
            && System.currentTimeMillis() < end) {
            Thread.sleep(250);
            reruns = fetch("ActiveJobMetrics", new Document("BatchTestName", "Rerun from Job " + runNumber));
        }
        assertEquals(2, reruns.size());
        for (Document again : reruns) {
            assertEquals(1, again.getInteger("NWATTotalNumberTestSuites"));
            List<Document> headers = fetch("NWATTestResultsHeader", new Document("NWATTestBatchRunNumber", again.getInteger("NWATTestBatchRunNumber")));
            // Each rerun must have run only the failing suite.
            assertEquals(List.of(failing), headers.stream().map(h -> h.getString("NWATTestSuiteName")).toList());
        }
    }

    /**
     * A design links its suite through NWATTestDesignSuitesLB, and its NWATTestDesignName input is
     * the design's nwId. The regression run gets its suite through SharedTempTables, which
     * logicBlock turns into the NWATRegressionTestSuitesTemp table.
     */
    @Test
    void testDesignAndRegressionRunTheirSuites() throws Exception {
        String inDesign = "Designed-" + UUID.randomUUID();
        String designSuite = twoFlowSuite(inDesign, new Document(), false);
        String designId = insert("NWATTestDesignsHeader", new Document("NWATTestDesignName", "Design " + RUN));
        insert("NWATTestDesignSuitesLB", new Document("NWATTestDesignHeader", designId).append("NWATTestSuite", designSuite));
        // The run is named after its design.
        Document design = run("lb SuiteTestDesign {NWATTestDesignName:'" + designId + "', BatchTestName:'Design run'}");
        assertTrue(design.getBoolean("Success"), design::toJson);
        // The metrics row is looked up by the design's own name, "Design " + RUN, and not by the
        // BatchTestName "Design run" that was passed in.
        assertEquals(1, finishedBatch("Design " + RUN).getInteger("NWATTotalNumberTestSuites"));
        assertEquals("Success", finishedHeader(inDesign).getString("NWATTestResultStatus"));

        String inRegression = "Regression-" + UUID.randomUUID();
        String regressionSuite = twoFlowSuite(inRegression, new Document(), false);
        String regressionBatch = "Regression " + UUID.randomUUID();
        Document regression = run("lb RegressionTestDesign {BatchTestName:'" + regressionBatch + "', SharedTempTables:{"
            + "NWATRegressionTestSuitesTemp:[{nwId:'" + regressionSuite + "'}]}}");
        assertTrue(regression.getBoolean("Success"), regression::toJson);
        assertEquals(1, finishedBatch(regressionBatch).getInteger("NWATTotalNumberTestSuites"));
        assertEquals("Success", finishedHeader(inRegression).getString("NWATTestResultStatus"));
    }

    /**
     * The current run fails A 12, B 38 and C 64 in this zone, and the earlier run fails A 12, B 64
     * and D 12 in the other zone. A matches in both and is dropped. B differs, so both of its rows
     * stay; C is only in the current run and D only in the earlier one. That leaves four rows,
     * compared in sorted order.
     */
    @Test
    void comparisonKeepsTheFailuresOfOneRunOnly() throws Exception {
        // Random run numbers between 100000 and 899999 keep this test's headers apart from other
        // runs; earlier is one above current.
        int current = 100_000 + (int) (Math.random() * 800_000);
        int earlier = current + 1;
        String zone = ConfigProperties.getProperty("Zone");
        String otherZone = "cmp-" + RUN;
        insert("NWATAutomationEnvironment", new Document("NWATBaseZone", otherZone).append("NWATTestZone", otherZone)
            .append("NWATTestZoneTenant", ConfigProperties.getProperty("Tenant")));
        for (String[] failure : new String[][] {{"A", "12"}, {"B", "38"}, {"C", "64"}}) {
            insert("NWATTestResultsHeader", new Document("NWATTestSuiteName", failure[0] + RUN).append("NWATTestBatchRunNumber", current)
                .append("NWATTestResultStatus", "Failure").append("NWATTestFailureCategory", failure[1]));
        }
        try (NwContext other = new NwUserContextBuilder(ConfigProperties.getProperty("User")).setZone(otherZone).build()) {
            for (String[] failure : new String[][] {{"A", "12"}, {"B", "64"}, {"D", "12"}}) {
                insert(other, "NWATTestResultsHeader", new Document("NWATTestSuiteName", failure[0] + RUN).append("NWATTestBatchRunNumber", earlier)
                    .append("NWATTestResultStatus", "Failure").append("NWATTestFailureCategory", failure[1]));
            }
        }
        // The current run number is typed with ".0", yet the differences are still found by the
        // integer current.
        run("sys APP_TEST_BATCH_COMPARISON {NWATTestBatchRunNumber:" + current + ".0, NWATCompareToBatchRunNumber:" + earlier
            + ", NWATCompareToZone:'" + otherZone + "', NWATBaseZone:'" + zone + "', NWATRerunStats:false}");

        List<Document> diff = await("NWATCompareRunFailures", new Document("NWATTestBatchRunNumber", current), d -> true);
        assertEquals(List.of("B" + RUN + " 38 " + zone, "B" + RUN + " 64 " + otherZone, "C" + RUN + " 64 " + zone, "D" + RUN + " 12 " + otherZone),
            diff.stream().map(d -> d.getString("NWATCompareTestSuiteName") + " " + d.getString("NWATTestFailureCategory") + " "
                + d.getString("NWATSourceZone")).sorted().toList());
    }

    @Test
    void dataTransferCopiesOldActionsOnce() throws Exception {
        String zone = "dt-" + RUN;
        String tenant = "dt-" + RUN;
        // Runs in its own tenant and zone, built from RUN, so the V2 actions copied here are the
        // only ones present.
        try (NwContext nwCtx = new NwUserContextBuilder(ConfigProperties.getProperty("User")).setTenant(tenant).setZone(zone).build()) {
            insert(nwCtx, "NWATAutomationEnvironment", new Document("NWATBaseZone", zone).append("NWATTestZone", zone).append("NWATTestZoneTenant", tenant));
            insert(nwCtx, "NWATTestActionsV2", new Document("NWATTestActionNameV2", "Old one").append("ApplicationName", APP)
                .append("NWATTestStepsV2", Arrays.asList(new Document("NWATActionGroup", "detail").append("NWATActionType", "set"),
                    new Document("NWATActionGroup", "detail").append("NWATActionType", "saverow"))));
            // An action saved without steps is copied without any.
            insert(nwCtx, "NWATTestActionsV2", new Document("NWATTestActionNameV2", "Empty one").append("ApplicationName", APP));
            // The first transfer must report no DataErrors and copy the steps in order with
            // InternalSeq 50 and 100.
            Document first = SystemLibraryRegistry.execute(MethodType.APP_TEST_ACTION_DATA_TRANSFER, nwCtx, new Document());
            assertEquals(List.of(), first.getList("DataErrors", Document.class));
            TestActionHandler handler = new TestActionHandler(nwCtx);
            List<Document> steps = handler.getTestStepsDocsFromAction(new Document("NWATTestActionNameHD", "Old one"));
            assertEquals(List.of(50, 100), steps.stream().map(s -> s.getInteger("InternalSeq")).toList());
            assertEquals(List.of("set", "saverow"), steps.stream().map(s -> s.getString("NWATActionType")).toList());

            // A second transfer must leave the action at two steps, not add copies.
            SystemLibraryRegistry.execute(MethodType.APP_TEST_ACTION_DATA_TRANSFER, nwCtx, new Document());
            assertEquals(2, new TestActionHandler(nwCtx).getTestStepsDocsFromAction(new Document("NWATTestActionNameHD", "Old one")).size());
        }
    }

    @Test
    void recordingImportIsRefused() {
        // The refusal comes back as an error answer whose text names the method type.
        assertTrue(run("sys APP_TEST_IMPORT_RECORDING {}").getString("error").contains("APP_TEST_IMPORT_RECORDING"));
    }
}
