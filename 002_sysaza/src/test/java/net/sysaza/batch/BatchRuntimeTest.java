/*
 * Drives the batch runtime directly through its operator and repository to check dependency order,
 * sequential-key order, parallel step failure and unchecked throws. Each test builds a job context
 * from JSON parameters, submits it, then blocks in await until the job ends and reads the stored
 * context back. Start times are compared with the end times of the jobs that had to finish first.
 * start runs once before all tests to register the system and to build the shared ctx that every
 * call uses.
 */
package net.sysaza.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.List;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.start.SysazaStart;
import net.sysaza.test.batch.TestSerialBatchJob;
import net.sysaza.utilities.data.NwDataUtils;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The runtime rules the jobs rest on.
 */
class BatchRuntimeTest {

    /**
     * User context for the user 'tester', built once in start and passed to every submit, wait and
     * query.
     */
    static NwContext ctx;

    @BeforeAll
    static void start() {
        SysazaStart.register();
        ctx = new NwUserContextBuilder("tester").build();
    }

    /**
     * Binds the JSON to the parameters class that the V2_TEST_SERIAL factory declares, so fields
     * such as TestBatchJobIterations map the same way they do for the runtime. It returns the
     * builder so a test can add dependencies or a sequential key before build.
     */
    static BatchJobContext.Builder serial(String json) throws Exception {
        BatchJobParameters params = NwDataUtils.documentToObject(BatchJobUtils.getJobFactory(BatchJobType.V2_TEST_SERIAL).getParametersClass(), Document.parse(json));
        return new BatchJobContext.Builder(ctx, BatchJobType.V2_TEST_SERIAL, params);
    }

    /**
     * Waits up to 30 seconds for the job to end, then queries the repository for it, so assertions
     * see the stored status and dates rather than the context that was submitted.
     */
    static BatchJobContext await(String id) {
        BatchRuntime.getServices().getOperator().waitForJobs(ctx, new BatchJobWaitConfiguration(Duration.ofSeconds(30)).waitForJobToEnd(id));
        return BatchRuntime.getServices().getRepository().query(ctx, id);
    }

    /**
     * The start date is read by turning the context into a document and parsing its StartedDate
     * string as a zoned date-time, so it can be compared with getEndedDate of another job.
     */
    static ZonedDateTime started(BatchJobContext jc) throws Exception {
        return ZonedDateTime.parse(NwDataUtils.objectToDocument(jc).getString("StartedDate"));
    }

    @Test
    void aJobRunsAfterItsDependenciesAndNotAfterAFailedOne() throws Exception {
        String first = BatchRuntime.getServices().getOperator().submit(serial("{TestBatchJobName:'first', TestBatchJobIterations:2, TestBatchJobDelay:100}").build());
        String after = BatchRuntime.getServices().getOperator().submit(serial("{TestBatchJobName:'after', TestBatchJobIterations:1}").setDependencies(List.of(first)).build());
        BatchJobContext afterJob = await(after);
        assertEquals(BatchJobStatus.SUCCESS, afterJob.getStatus());
        // Not-before, rather than strictly-after, lets the dependent start in the same instant the
        // first job ended; first is awaited as well, so its end date is stored.
        assertFalse(started(afterJob).isBefore(await(first).getEndedDate()));

        // TestBatchJobExceptionMessage makes this job throw, so the job that depends on it must
        // end as DEPENDENCY_FAILED.
        String failing = BatchRuntime.getServices().getOperator().submit(serial("{TestBatchJobName:'fails', TestBatchJobExceptionMessage:'x'}").build());
        String dependent = BatchRuntime.getServices().getOperator().submit(serial("{TestBatchJobName:'dep', TestBatchJobIterations:1}").setDependencies(List.of(failing)).build());
        BatchJobContext dependentJob = await(dependent);
        assertEquals(BatchJobStatus.DEPENDENCY_FAILED, dependentJob.getStatus());
        // Even on a dependency failure, the stored ResultString must equal
        // TestSerialBatchJob.ON_DEPENDENCY_FAILURE_MESSAGE.
        assertEquals(TestSerialBatchJob.ON_DEPENDENCY_FAILURE_MESSAGE, dependentJob.toBatchJobDetails().getResults().getString("ResultString"));
    }

    @Test
    void jobsSharingAKeyRunOneAtATimeInOrder() throws Exception {
        // A key unique to this run keeps jobs from other runs out of the same queue.
        String key = "key-" + System.nanoTime();
        String a = BatchRuntime.getServices().getOperator().submit(serial("{TestBatchJobName:'a', TestBatchJobIterations:2, TestBatchJobDelay:100}").setSequentialExecutionKey(key).build());
        String b = BatchRuntime.getServices().getOperator().submit(serial("{TestBatchJobName:'b', TestBatchJobIterations:1}").setSequentialExecutionKey(key).build());
        String c = BatchRuntime.getServices().getOperator().submit(serial("{TestBatchJobName:'c', TestBatchJobIterations:1}").setSequentialExecutionKey(key).build());
        // c is last in line, so by the time it ends a and b should also have ended; each start is
        // then checked against the end of the job submitted just before it.
        BatchJobContext jobC = await(c);
        BatchJobContext jobB = await(b);
        assertFalse(started(jobB).isBefore(await(a).getEndedDate()));
        assertFalse(started(jobC).isBefore(jobB.getEndedDate()));
    }

    @Test
    void parallelJobWithoutFinishStatusFailsWhenAStepFails() throws Exception {
        // Two steps: a ends SUCCESS and b throws. No final status is set for the job as a whole,
        // so one failed step must fail the job.
        BatchJobParameters params = NwDataUtils.documentToObject(BatchJobUtils.getJobFactory(BatchJobType.V2_TEST_PARALLEL).getParametersClass(),
            Document.parse("{TestBatchJobName:'p', TestBatchJobStepParameters:[{TestBatchJobName:'a', TestBatchJobFinalStatus:'SUCCESS'},"
                + "{TestBatchJobName:'b', TestBatchJobExceptionMessage:'step threw'}]}"));
        BatchJobContext job = await(BatchRuntime.getServices().getOperator().submit(new BatchJobContext.Builder(ctx, BatchJobType.V2_TEST_PARALLEL, params).build()));
        assertEquals(BatchJobStatus.FAILED, job.getStatus());
        assertEquals(1, job.getJobSteps().getStepsFailed());
        // A failed parallel job stores no results.
        assertTrue(job.toBatchJobDetails().getResults() == null);
        // Index 1 is step b, the one that threw.
        assertEquals(BatchJobStatus.FAILED, job.getJobSteps().getSteps().get(1).getStatus());
    }

    @Test
    void anUncheckedThrowEndsTheJobFailed() throws Exception {
        // The message 'null' is expected to make the test job throw a NullPointerException, and
        // the first stored error must name that class in ExceptionClass.
        BatchJobContext job = await(BatchRuntime.getServices().getOperator().submit(serial("{TestBatchJobName:'npe', TestBatchJobExceptionMessage:'null'}").build()));
        assertEquals(BatchJobStatus.FAILED, job.getStatus());
        assertEquals(NullPointerException.class.getName(), NwDataUtils.objectToDocument(job.getErrors().get(0)).getString("ExceptionClass"));
    }
}
