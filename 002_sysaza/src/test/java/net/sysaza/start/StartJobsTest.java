/*
 * Drives the start console one typed line at a time through StartHelper.run, which hands back a
 * Document for each line. The tests submit the serial and parallel test batch jobs, call the
 * system library, and run logic blocks. They then check the job record's Status, Progress, Steps,
 * Errors and Summary, or the logic block's OutputRecordData. A refused line comes back as a
 * document with an error key instead of a thrown exception.
 */
package net.sysaza.start;

import static net.sysaza.start.StartHelper.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The start's test batch jobs, system library and logic blocks, typed at the start as a person would.
 */
class StartJobsTest {

    /**
     * Static and run once for the whole class, so SysazaStart is registered before any test types
     * a line.
     */
    @BeforeAll
    static void start() {
        SysazaStart.register();
    }

    @Test
    void serialJobEndsWithItsFinalStatus() {
        // Iterations 3 gives the progress text "3 iterations of 3 completed", and the ResultString
        // comes back under Results.
        Document ok = run("submit V2_TEST_SERIAL {TestBatchJobName:'s1', TestBatchJobIterations:3, TestBatchJobDelay:10, TestBatchJobFinalStatus:'SUCCESS', TestBatchJobResultString:'done'}", 30);
        assertEquals("SUCCESS", ok.getString("Status"));
        assertEquals("done", ok.get("Results", Document.class).getString("ResultString"));
        assertEquals("3 iterations of 3 completed", ok.getString("Progress"));

        // No final status is given, only an exception message, so the job ends FAILED and its
        // first error carries that message.
        Document thrown = run("submit V2_TEST_SERIAL {TestBatchJobName:'s3', TestBatchJobExceptionMessage:'boom'}", 30);
        assertEquals("FAILED", thrown.getString("Status"));
        assertTrue(thrown.getList("Errors", Document.class).get(0).getString("ErrorDescription").contains("boom"));
    }

    @Test
    void badLinesAreRefusedWithAMessage() {
        // A job without TestBatchJobName is refused, and the message names the missing field.
        assertTrue(run("submit V2_TEST_SERIAL {TestBatchJobIterations:1}").getString("error").contains("TestBatchJobName"));
        // An unknown job type, broken JSON, an unknown command and an unknown job id are each
        // answered with an error document.
        assertTrue(run("submit NO_SUCH_TYPE {}").containsKey("error"));
        assertTrue(run("submit V2_TEST_SERIAL {not json").containsKey("error"));
        assertTrue(run("frobnicate").containsKey("error"));
        assertTrue(run("job no-such-id").getString("error").contains("No such job"));
        // an unchecked failure inside a method is answered too, and the console goes on
        assertTrue(run("sys SUBMIT_TEST_BATCH_JOB {}").containsKey("error"));
    }

    @Test
    void parallelJobRunsEveryStepThenFinish() {
        // Here the job's Status is set by TestBatchJobFinishStatus (WARNING), whatever its steps
        // end with.
        Document job = run("submit V2_TEST_PARALLEL {TestBatchJobName:'p', TestBatchJobFinishStatus:'WARNING', TestBatchJobStepParameters:["
            + "{TestBatchJobName:'a', TestBatchJobDelay:10, TestBatchJobFinalStatus:'SUCCESS'},"
            + "{TestBatchJobName:'b', TestBatchJobDelay:10, TestBatchJobFinalStatus:'FAILED'},"
            + "{TestBatchJobName:'c', TestBatchJobDelay:10}]}", 30);
        assertEquals("WARNING", job.getString("Status"));
        List<Document> steps = job.getList("Steps", Document.class);
        // Steps keep the order they were given in. Step c names no final status and still ends
        // SUCCESS.
        assertEquals(List.of("SUCCESS", "FAILED", "SUCCESS"), steps.stream().map(s -> s.getString("Status")).toList());
        // The step that was told to fail carries the error text "Step Failed!".
        assertEquals("Step Failed!", steps.get(1).get("Error", Document.class).getString("ErrorString"));
    }

    @Test
    void systemLibrarySubmitsATestJob() {
        // The sys command answers with the submitted job's nwId and JobType at once, and the later
        // wait line fetches the job by that id.
        Document submitted = run("sys SUBMIT_TEST_BATCH_JOB {TestBatchJobType:'V2_TEST_SERIAL', TestBatchJobName:'viaSys', TestBatchJobIterations:1}");
        String id = submitted.getString("nwId");
        assertEquals("V2_TEST_SERIAL", submitted.getString("JobType"));
        Document job = run("wait " + id + " 30");
        assertEquals(id, job.getString("nwId"));
        // The job's Summary is the TestBatchJobName passed in.
        assertEquals("viaSys", job.getString("Summary"));
    }

    @Test
    void handthrownLogicBlocks() {
        // With empty input, both tenant fields default to "sysaza". A value that is given passes
        // through unchanged, as the next check shows.
        Document init = run("lb AutomationSetupInit {}").get("OutputRecordData", Document.class);
        assertEquals("sysaza", init.getString("NWATBaseTenant"));
        assertEquals("sysaza", init.getString("NWATSeedZoneTenant"));
        assertEquals("other", run("lb AutomationSetupInit {NWATBaseTenant:'other'}").get("OutputRecordData", Document.class).getString("NWATBaseTenant"));

        assertEquals("sysaza", run("lb MarketplaceGetTenantData {}").get("OutputRecordData", Document.class).getString("CurrentTenantName"));

        // Validation succeeds only when both ApplicationName and NWATEnvironmentType are present.
        // With one missing, Success is false and the first message names the missing field.
        assertTrue(run("lb TestActionValidation {ApplicationName:'A', NWATEnvironmentType:'E'}").getBoolean("Success"));
        Document missing = run("lb TestActionValidation {ApplicationName:'A'}");
        assertFalse(missing.getBoolean("Success"));
        assertTrue(missing.getList("Messages", Document.class).get(0).getString("ErrorDescription").contains("NWATEnvironmentType"));
    }
}
