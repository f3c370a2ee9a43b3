/*
 * Compares the failures of test runs described by the job's test data as a serial batch job, and
 * records SUCCESS or FAILED on the job context. The constructor caches the context and its
 * parameters. execute builds BatchTestResults for the user context, and closes the NwContext
 * returned by compareRunFailures in the finally block once the comparison ends.
 */
package net.sysaza.automation.batch.compare.batch;

import net.sysaza.automation.BatchTestResults;
import net.sysaza.automation.batch.AutomationBatchError;
import net.sysaza.automation.batch.AutomationBatchJobParameter;
import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobStatus;
import net.sysaza.batch.SerialBatchJob;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

public class AutomationCompareBatchJob extends SerialBatchJob {
    private final BatchJobContext job;
    private final AutomationBatchJobParameter params;

    AutomationCompareBatchJob(@NonNull BatchJobContext jobContext) {
        super(jobContext);
        this.job = jobContext;
        this.params = job.getParameters();
    }

    @Override
    public void execute(@NonNull NwContext nwUserContext) throws NwException {
        // Declared outside the try so the finally block can close it; it stays null if
        // compareRunFailures throws.
        NwContext compareToNwContext = null;
        try {
            BatchTestResults batchTestResults = new BatchTestResults(nwUserContext);
            compareToNwContext = batchTestResults.compareRunFailures(params.getTestData());
            job.setStatus(BatchJobStatus.SUCCESS);

        } catch (NwException ex) {
            job.setStatus(BatchJobStatus.FAILED);
            job.addError(new AutomationBatchError("Test: " + params.getSummary(nwUserContext)
                    + ", Error Details: " + ex.getMessage()));
        } finally {
            job.setProgress("Completed");
            if (compareToNwContext != null)
                compareToNwContext.close();
        }
    }

    @Override
    public @NonNull
    String getNotificationMessage(NwContext nwContext) {
        BatchJobContext jobContext = this.getJobContext();
        String msg = "Zone: " + jobContext.getZone();
        msg += ": select ";
        msg += " " + jobContext.getStatus().getLabel();
        return msg;
    }
}
