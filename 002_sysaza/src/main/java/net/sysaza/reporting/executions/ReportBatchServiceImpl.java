package net.sysaza.reporting.executions;

import java.util.Collection;
import java.util.List;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobType;
import net.sysaza.batch.BatchRuntime;
import net.sysaza.composer.JCJobSubmissionParams;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.composablereports.ComposableReportSection;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Submits report runs as batch jobs. Every submission here turns notification off.
 */
public class ReportBatchServiceImpl implements ReportBatchService {

    /**
     * Queue a ReportBatchJob and return the batch job id
     * @param nwCtx - The user context
     * @param reportExecutionId - The reportExecutionId for the report to run in the job
     * @param messageDefName - The message definition name to add to the job
     * @param messagePayload - The message payload to add to the job
     * @return batchJobId
     * @throws NwException - Thrown if submitting the job fails
     */
    @Override
    public @NonNull String queueReportBatchJob(
            @NonNull final NwContext nwCtx,
            final String reportExecutionId,
            final @Nullable String messageDefName,
            final @Nullable Document messagePayload
    ) throws NwException
    {
        ReportBatchJobParameters params = new ReportBatchJobParameters(reportExecutionId);

        // A null or empty definition name attaches no message, and the payload is then ignored.
        // This check is needed because setMessage rejects only null.
        if (!StringUtils.isEmpty(messageDefName)) {
            params.setMessage(messageDefName, messagePayload);
        }

        BatchJobContext jobContext =
            new BatchJobContext.Builder(nwCtx, BatchJobType.V2_EXECUTE_REPORT, params)
                .setNotification(false).build();

        // Unlike the dependency overload below, this call passes false as the second argument to
        // submit.
        return BatchRuntime.getServices().getOperator().submit(jobContext, false);
    }

    /**
     * Queue a ReportBatchJob and return the batch job id
     * @param nwCtx - The user context
     * @param reportExecutionId - The reportExecutionId for the report to run in the job
     * @param dependencyJobIds - the batch job dependencies as job ids
     * @param jobSubmissionParams - options for Jobcomposer
     * @return batchJobId
     * @throws NwException - Thrown if submitting the job fails
     */
    @Override
    public @NonNull String queueReportBatchJob(@NonNull final NwContext nwCtx,
                                               final String reportExecutionId,
                                               final Collection<String> dependencyJobIds,
                                               final JCJobSubmissionParams jobSubmissionParams) throws NwException {
        // This overload never attaches a message. The dependency job ids and the Jobcomposer
        // options are set on the context instead.
        final ReportBatchJobParameters params = new ReportBatchJobParameters(reportExecutionId);
        final BatchJobContext jobContext =
                new BatchJobContext.Builder(nwCtx, BatchJobType.V2_EXECUTE_REPORT, params)
                                   .setNotification(false)
                                   .setDependencies(dependencyJobIds)
                                   .setJCJobSubmissionParams(jobSubmissionParams)
                                   .build();

        return BatchRuntime.getServices().getOperator().submit(jobContext);
    }

    @Override
    public @NonNull String queueComposableReportBatchJob(@NonNull final NwContext nwCtx,
                                                         final Document dataSource,
                                                         final Document dataSourceFilter,
                                                         final List<String> dataSourceSort,
                                                         final List<ComposableReportSection> compositeSections,
                                                         final Document composableReportJson,
                                                         final String reportExecutionId) throws NwException {
        // Composable reports use their own parameters class and the V2_EXECUTE_COMPOSABLE_REPORT
        // job type, which ReportBatchJobFactory does not claim.
        final ComposableReportBatchJobParameters params = new ComposableReportBatchJobParameters(dataSource, dataSourceFilter, dataSourceSort, compositeSections, composableReportJson, reportExecutionId);
        final BatchJobContext jobContext =
                new BatchJobContext.Builder(nwCtx, BatchJobType.V2_EXECUTE_COMPOSABLE_REPORT, params)
                                   .setNotification(false)
                                   .build();

        return BatchRuntime.getServices().getOperator().submit(jobContext, false);
    }
}
