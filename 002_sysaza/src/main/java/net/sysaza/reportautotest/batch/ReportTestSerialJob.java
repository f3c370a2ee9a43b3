/*
 * Runs one report auto-test as a serial batch job. execute reads the test execution from the job
 * parameters and runs it through an asynchronous action task. Whatever the run's outcome, it
 * records status, progress and the task's result document on the job context. The result is also
 * kept in a field, so the notification methods can build their title and details from it, falling
 * back to the context summary and the base class's details.
 */
package net.sysaza.reportautotest.batch;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobStatus;
import net.sysaza.batch.SerialBatchJob;
import net.sysaza.logicblocktestharness.batch.AutomatedTestBatchServiceImpl;
import net.sysaza.logicblocktestharness.batch.AutomatedTestJobResults;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.reportautotest.ReportAutoTestExecAction;
import net.sysaza.reportautotest.ReportAutoTestResult;
import net.sysaza.reportautotest.ReportAutoTestTask;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

public class ReportTestSerialJob extends SerialBatchJob {

    /**
     * Assigned only in the finally block of execute; the notification methods fall back to the job
     * context when execute did not reach that block.
     */
    private ReportAutoTestResult resultData;

    protected ReportTestSerialJob(@NonNull BatchJobContext jobContext) {
        super(jobContext);
    }

    @Override
    public void execute(@NonNull NwContext nwUserContext) throws NwException {
        ReportAutoTestTask testTask;

        BatchJobContext jobContext = getJobContext();

        ReportAutoTestParameters jobParams = jobContext.getParameters();

        // Without parameters nothing runs: the job is marked FAILED, and its summary is rewritten
        // by prefixing the current summary, which is read before it is replaced.
        if (jobParams == null) {
            jobContext.setStatus(BatchJobStatus.FAILED);
            jobContext.setProgress(BatchJobStatus.FAILED.getLabel());
            jobContext.setSummary("Unknown parameter class for " + jobContext.getSummary());
        } else {
            AutomatedTestBatchServiceImpl service = new AutomatedTestBatchServiceImpl();
            service.setBatchJob(this);
            service.setService(nwUserContext);

            testTask = ReportAutoTestExecAction.getAsyncAction(nwUserContext, jobParams.getTestExecution());

            boolean success = false;

            // If run throws, success stays false, so the finally block still records FAILED and
            // the result before the exception propagates.
            try {
                success = testTask.run();
            } finally {
                resultData = testTask.getResult();

                jobContext.setStatus(success ? BatchJobStatus.SUCCESS : BatchJobStatus.FAILED);
                // Progress is set to the COMPLETED label on success and failure alike; the outcome
                // is carried by the status set just above.
                jobContext.setProgress(BatchJobStatus.COMPLETED.getLabel());

                AutomatedTestJobResults jobResult = new AutomatedTestJobResults();
                jobResult.setResults(resultData.toDocument());
                jobContext.setJobResults(jobResult);
            }

        }

    }

    @Override
    public @NonNull String getNotificationMessage(NwContext nwContext) {
        // The context summary is used when execute has not reached its finally block, which
        // includes the case where parameters were missing.
        if (resultData == null) {
            return getJobContext().getSummary();
        }
        return resultData.getNotificationTitle();
    }

    @Override
    public @NonNull String getNotificationDetails(@NonNull NwContext nwContext) {
        String details = resultData == null ? null : resultData.getNotificationDetails();

        // An empty string from the result counts as missing, so both null and "" fall back to the
        // base class's details.
        if (details == null || details.isEmpty()) {
            details = super.getNotificationDetails(nwContext);
        }

        return details;
    }
}
