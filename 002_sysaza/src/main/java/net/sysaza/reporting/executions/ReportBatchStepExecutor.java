/*
 * Adapts the shared report executor to run inside a batch step. It sends summary, status and error
 * updates to the step context. The constructor requires step parameters and reads the execution id
 * from them, then posts the SUBMITTED summary at once. Progress and results calls do nothing here.
 * addJobError goes to the context's setError, and getJobErrors wraps the single stored error in a
 * list.
 */
package net.sysaza.reporting.executions;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.batch.BatchJobError;
import net.sysaza.batch.BatchJobResults;
import net.sysaza.batch.BatchJobStatus;
import net.sysaza.batch.BatchStepContext;
import net.sysaza.batch.BatchStepParameters;
import net.sysaza.reporting.exceptions.ComposableReportErrorCode;
import net.sysaza.reporting.exceptions.NwComposableReportRuntimeException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class ReportBatchStepExecutor extends ReportExecutorBase {

    private final BatchStepContext stepContext;

    public ReportBatchStepExecutor(BatchStepContext stepContext) {
        this.stepContext = stepContext;
        BatchStepParameters possibleParams = stepContext.getParameters();
        if (possibleParams == null) {
            // Checking before use makes missing parameters fail with a composable-report error
            // code instead of a NullPointerException on the next lines.
            throw new NwComposableReportRuntimeException(ComposableReportErrorCode.BATCH_STEP_PARAMETERS_MISSINNG);
        }

        // Parameters of any other type throw ClassCastException here.
        ReportBatchStepParameters params = (ReportBatchStepParameters) possibleParams;
        this.reportExecutionId = params.getReportExecutionId();

        setJobSummary(ReportBatchJobSummary.SUBMITTED.toString());
    }

    @Override
    public void setJobSummary(String jobSummary) {
        stepContext.setSummary(jobSummary);
    }

    @Override
    public void setJobProgress(String jobProgress) {
        // Job progress is not tracked for steps
    }

    @Override
    public void addJobError(@NonNull BatchJobError error) {
        stepContext.setError(error);
    }

    @Override
    public void setJobStatus(@NonNull BatchJobStatus status) {
        stepContext.setStatus(status);
    }

    @Override
    public void setJobResults(@Nullable BatchJobResults results) {
        // Results are not stored for steps
    }

    @Override
    public List<BatchJobError> getJobErrors() {
        List<BatchJobError> errorAsList = new ArrayList<>();
        // The list always holds exactly one entry, whatever getError returns, including null.
        errorAsList.add(stepContext.getError());
        return errorAsList;
    }

    @Override
    public Document getDataMappingsDoc() {
        // Null parameters yield a fresh empty Document instead of null.
        ReportBatchStepParameters params = stepContext.getParameters();
        if (params == null) {
            return new Document();
        } else {
            return params.getReportDataMappings();
        }
    }
}
