/*
 * Runs the PSR logic blocks end to end. Suites, flows and actions are built with the
 * AppTestJobsTest helpers, and a stack instance and a test run are inserted. Each test then queues
 * a job and polls the test run until it settles. Each test builds its own names from a fresh UUID.
 * So the stack instance, the test run and the suites belong to one test only, and the tests can
 * share a store. The checks cover the collected PSRTestRunResults, the final status of the run and
 * the job, and that the stack instance ends READY and carries the job's id.
 */
package net.sysaza.automation;

import static net.sysaza.start.StartHelper.fetch;
import static net.sysaza.start.StartHelper.insert;
import static net.sysaza.start.StartHelper.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The performance-test (PSR) logic blocks typed at the start: the suites run through the stand-in
 * agent against a stack instance, their results collected in a test run.
 */
class PSRJobsTest {

    @BeforeAll
    static void start() throws Exception {
        // Reuses AppTestJobsTest's setup, because the suite, flow, action and await helpers here
        // come from that class.
        AppTestJobsTest.start();
    }

    /**
     * A suite of one flow of one passing action; its nwId.
     */
    static String suite(String name) throws Exception {
        // A fresh id per call gives each suite its own action and flow, so two suites in one test
        // never share them.
        String id = UUID.randomUUID().toString().substring(0, 8);
        AppTestJobsTest.action("Psr-" + id, "set", "validate");
        AppTestJobsTest.flow("PsrFlow-" + id, "Psr-" + id);
        // The empty Document is passed as the suite's second argument; the nwId that
        // AppTestJobsTest.suite returns is what ApplicationTestsPSR addresses later.
        return AppTestJobsTest.suite(name, new Document(), "PsrFlow-" + id);
    }

    /**
     * A stack instance and a test run of these names.
     */
    static void stack(String instance, String testRun) throws Exception {
        // The instance starts READY, and both tests check that it is READY again once the job is
        // done.
        insert("PSRStackInstance", new Document("Name", instance).append("LoginUrl", "http://localhost:4200").append("Status", "READY"));
        insert("PSRTestRun", new Document("Name", testRun));
    }

    static Document finishedRun(String testRun) throws Exception {
        // Stops waiting on either TESTS_COMPLETED or ERROR, so the passing and the failing test
        // share this helper. It returns the first matching row.
        return AppTestJobsTest.await("PSRTestRun", new Document("Name", testRun),
            r -> "TESTS_COMPLETED".equals(r.getString("Status")) || "ERROR".equals(r.getString("Status"))).get(0);
    }

    @Test
    void allPsrRunsEachSuiteOnTheStack() throws Exception {
        String run = UUID.randomUUID().toString();
        String first = "PsrA-" + run;
        String second = "PsrB-" + run;
        suite(first);
        suite(second);
        stack("si-" + run, "tr-" + run);
        // The flags differ per suite: the first is a performance test with PSRTDPerformanceTime
        // 600000, and the second is a load test with PSRTDDuration 1.
        Document queued = run("lb ApplicationTestsAllPSR {PSRTDName:'si-" + run + "', PSRTRName:'tr-" + run + "', PSRTDTestSuites:["
            + "{PSRTDTestSuite:'" + first + "', PSRTDLoadTest:false, PSRTDPerformanceTest:true, PSRTDPerformanceTime:600000},"
            + "{PSRTDTestSuite:'" + second + "', PSRTDLoadTest:true, PSRTDPerformanceTest:false, PSRTDDuration:1}]}");
        assertTrue(queued.getBoolean("Success"), queued::toJson);

        Document testRun = finishedRun("tr-" + run);
        assertEquals("TESTS_COMPLETED", testRun.getString("Status"), testRun::toJson);
        List<Document> results = testRun.getList("PSRTestRunResults", Document.class);
        // Sorted because results may arrive in either order; PsrA- sorts before PsrB-, which
        // matches List.of(first, second).
        assertEquals(List.of(first, second), results.stream().map(r -> r.getString("TestSuiteName")).sorted().toList());
        // Every result needs a positive SuccessfulTestSuites and no FailedTestSuites key at all.
        assertTrue(results.stream().allMatch(r -> r.getInteger("SuccessfulTestSuites") > 0 && !r.containsKey("FailedTestSuites")), results::toString);
        Document instance = fetch("PSRStackInstance", new Document("Name", "si-" + run)).get(0);
        assertEquals("READY", instance.getString("Status"));
        // The instance records the same JobId as the test run, which ties the stack to the job
        // that used it.
        assertEquals(testRun.getString("JobId"), instance.getString("JobId"));
    }

    @Test
    void aSuiteThatDoesNotExistFailsItsStepAndTheRun() throws Exception {
        String run = UUID.randomUUID().toString();
        stack("si-" + run, "tr-" + run);
        // No suite named NoSuch is ever created, and the queue result is not checked here; only
        // the run's outcome is.
        run("lb ApplicationTestsAllPSR {PSRTDName:'si-" + run + "', PSRTRName:'tr-" + run + "', PSRTDTestSuites:["
            + "{PSRTDTestSuite:'NoSuch-" + run + "', PSRTDLoadTest:false, PSRTDPerformanceTest:false}]}");

        Document testRun = finishedRun("tr-" + run);
        assertEquals("ERROR", testRun.getString("Status"));
        // The job is read back by the test run's JobId. Its first step's error must name the
        // missing suite.
        Document job = run("job " + testRun.getString("JobId"));
        assertEquals("FAILED", job.getString("Status"));
        String error = job.getList("Steps", Document.class).get(0).get("Error", Document.class).getString("ErrorMessage");
        assertTrue(error.contains("Test Failed: NoSuch-" + run), job::toJson);
        assertEquals("READY", fetch("PSRStackInstance", new Document("Name", "si-" + run)).get(0).getString("Status"));
    }

    @Test
    void onePsrSuiteRuns() throws Exception {
        String run = UUID.randomUUID().toString();
        String name = "PsrOne-" + run;
        String nwId = suite(name);
        stack("si-" + run, "tr-" + run);
        // The single-suite block finds its suite by nwId, not by name as the all-suites block
        // does.
        Document queued = run("lb ApplicationTestsPSR {nwId:'" + nwId + "', PSRTDName:'si-" + run + "', PSRTRName:'tr-" + run
            + "', PSRTDLoadTest:false, PSRTDPerformanceTest:false}");
        assertTrue(queued.getBoolean("Success"), queued::toJson);

        // Waits for PSRTestRunResults to appear rather than for a status, then expects one success
        // for this suite.
        List<Document> results = AppTestJobsTest.await("PSRTestRun", new Document("Name", "tr-" + run),
            r -> r.containsKey("PSRTestRunResults")).get(0).getList("PSRTestRunResults", Document.class);
        assertEquals(name, results.get(0).getString("TestSuiteName"));
        assertEquals(1, results.get(0).getInteger("SuccessfulTestSuites"));
    }
}
