/*
 * Adapts ReportExecutorBase to the batch framework. Every state setter and getter forwards to the
 * BatchJobContext, so summary, progress, status, results and errors are kept on the job, not in
 * this object. The constructor requires parameters, takes the report execution id from them and
 * sets the summary to SUBMITTED.
 */
package net.sysaza.reporting.executions;

import java.util.List;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobError;
import net.sysaza.batch.BatchJobParameters;
import net.sysaza.batch.BatchJobResults;
import net.sysaza.batch.BatchJobStatus;
import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportingErrorCode;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Report executor that reports its state through a batch job context.
 */
public class ReportBatchJobExecutor extends ReportExecutorBase {

    private final BatchJobContext jobContext;

    /**
     * @param jobContext the batch job context holding the report parameters
     */
    public ReportBatchJobExecutor(BatchJobContext jobContext) {
        this.jobContext = jobContext;

        // Missing parameters fail fast with BATCH_JOB_PARAMETERS_MISSING. Parameters that are
        // present must be ReportBatchJobParameters, or the cast throws ClassCastException.
        final BatchJobParameters possibleParams = jobContext.getParameters();
        if (possibleParams == null) {
            throw new NwReportingRuntimeException(ReportingErrorCode.BATCH_JOB_PARAMETERS_MISSING);
        }

        final ReportBatchJobParameters params = (ReportBatchJobParameters) possibleParams;
        // reportExecutionId is a field of the base class, set here before execute can run.
        this.reportExecutionId = params.getReportExecutionId();
        setJobSummary(ReportBatchJobSummary.SUBMITTED.toString());
    }

    @Override
    public void setJobSummary(String jobSummary) {
        // Writes straight through to the job context. The constructor's call is the first one and
        // sets SUBMITTED.
        jobContext.setSummary(jobSummary);
    }

    @Override
    public void setJobProgress(String jobProgress) {
        jobContext.setProgress(jobProgress);
    }

    @Override
    public void addJobError(@NonNull BatchJobError error) {
        jobContext.addError(error);
    }

    @Override
    public void setJobStatus(@NonNull BatchJobStatus status) {
        jobContext.setStatus(status);
    }

    @Override
    public void setJobResults(@Nullable BatchJobResults results) {
        jobContext.setJobResults(results);
    }

    @Override
    public List<BatchJobError> getJobErrors() {
        return jobContext.getErrors();
    }

    @Override
    public Document getDataMappingsDoc() {
        final ReportBatchJobParameters params = jobContext.getParameters();
        // Without parameters an empty Document is returned instead of null.
        if(params == null) {
            return new Document();
        }
        return params.getReportDataMappings();
    }
}
