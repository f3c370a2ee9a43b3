/*
 * Runs one logic block test as a serial batch job. execute binds a test batch service to this job,
 * runs the test harness on the submitted test definition, and stores the harness's results on the
 * job context. The results document is also kept in resultData. The notification methods read
 * resultData to build their message and details, so these reflect the run only after execute has
 * run.
 */
package net.sysaza.logicblocktestharness.batch;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobStatus;
import net.sysaza.batch.SerialBatchJob;
import net.sysaza.logicblocktestharness.LogicBlockTestHarness;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class LogicBlockTestSerialJob extends SerialBatchJob {

    private Document resultData;

    public LogicBlockTestSerialJob(@NonNull BatchJobContext jobContext) {
        super(jobContext);
    }

    @Override
    public void execute(@NonNull NwContext nwUserContext) {
        BatchJobContext jobContext = getJobContext();
        LogicBlockTestSerialJobParameters jobParams = jobContext.getParameters();

        if (jobParams != null) {
            NwServerLogger.trace(() -> "Launching Logic Block Test");

            AutomatedTestBatchServiceImpl service = new AutomatedTestBatchServiceImpl();
            service.setBatchJob(this);
            service.setService(nwUserContext);

            LogicBlockTestHarness lbTestHarness = new LogicBlockTestHarness(nwUserContext, jobContext.getNwId(), jobParams.getTestDefinition());

            // The finally block records results, COMPLETED progress and SUCCESS status even when
            // executeTest throws, and the exception then propagates.
            try {
                lbTestHarness.executeTest();
            } finally {
                resultData = lbTestHarness.getTestResults();

                AutomatedTestJobResults jobResult = new AutomatedTestJobResults();
                jobResult.setResults(resultData);
                jobContext.setJobResults(jobResult);

                jobContext.setProgress(BatchJobStatus.COMPLETED.getLabel());
                jobContext.setStatus(BatchJobStatus.SUCCESS);

                NwServerLogger.trace(() -> "Finished Logic Block Test");
            }
        } else {
            // Without parameters the job is marked FAILED, its summary is prefixed, and no results
            // are stored.
            jobContext.setSummary("Unknown parameter class for " + jobContext.getSummary());
            jobContext.setProgress(BatchJobStatus.FAILED.getLabel());
            jobContext.setStatus(BatchJobStatus.FAILED);
        }
    }

    @Override
    public @NonNull String getNotificationMessage(NwContext nwContext) {
        return LogicBlockTestHarness.getNotificationMessage(resultData);
    }

    @Override
    public @NonNull String getNotificationDetails(@NonNull NwContext nwContext) {
        String details = LogicBlockTestHarness.getNotificationDetails(resultData);

        // Falls back to the base class details when the harness returns an empty string.
        return details.isEmpty() ? super.getNotificationDetails(nwContext) : details;
    }
}
