/*
 * Queues logic blocks and data transforms as V2_ASYNC_LB batch jobs, and, once bound to a running
 * job through setJob, lets the running logic block report progress, summary, errors and results
 * back to that job. Both queue methods fill an AsyncLogicBlockBatchJobParameter and pass it to
 * queueJob, which builds a BatchJobContext and hands it to the batch operator. The update methods
 * share the job's context: getResult creates the results on first use, the update methods write
 * there, and updateJobContext copies progress and summary into the context. checkJobContext then
 * runs the job's own check and returns its answer.
 */
package net.sysaza.logicblocks.batch;

import java.util.Collection;
import java.util.List;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobType;
import net.sysaza.batch.BatchRuntime;
import net.sysaza.composer.JCJobSubmissionParams;
import net.sysaza.dataaccess.AsyncLogicBlockBatchService;
import net.sysaza.debugging.DebugTargetHandler;
import net.sysaza.logicblocks.datatransform.DataTransform;
import net.sysaza.logicblocks.datatransform.DataTransformExecutionDetail;
import net.sysaza.logicblocks.datatransform.DataTransformExecutionDetailMessage;
import net.sysaza.logicblocks.datatransform.TransformSubmissionParams;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockServiceOptions;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class AsyncLogicBlockBatchServiceImpl implements AsyncLogicBlockBatchService {

    /**
     * Must be set through setJob before any update method or parameter getter is called. The queue
     * methods do not read it.
     */
    AsyncLogicBlockBatchJob job;

    @Override
    public String queueAsyncLogicBlock(
            @NonNull NwContext nwCtx,
            @NonNull LogicBlockServiceOptions options,
            @NonNull LogicBlockInput input,
            @Nullable Collection<String> dependencyJobIds,
            @Nullable JCJobSubmissionParams jobSubmissionParams,
            @Nullable String sequentialExecutionKey,
            boolean submitImmediate) throws NwException {

        AsyncLogicBlockBatchJobParameter params = new AsyncLogicBlockBatchJobParameter();
        params.setInput(input);
        params.setOptions(options);
        params.setSummary(options.getLbName());
        params.setLbName(options.getLbName());

        // Sets the debug flag only when the submitting context is debugging logic blocks.
        // Otherwise the parameter keeps its default.
        if (DebugTargetHandler.isContextDebuggingLBs(nwCtx)) {
            params.setDebug(true);
        }

        return queueJob(nwCtx, params, dependencyJobIds, jobSubmissionParams, sequentialExecutionKey, submitImmediate);
    }

    /**
     * Unlike queueAsyncLogicBlock, this always submits immediately, with
     * TransformSubmissionParams(true) and no sequential key. It records the launch context's
     * tenant and zone, while the job itself is queued under nwCtx.
     */
    @Override
    public String queueDataTransform(
            @NonNull NwContext nwCtx,
            @NonNull DataTransformInputAndOptions dataTransformInputAndOptions,
            @Nullable Collection<String> dependencyJobIds, @NonNull NwContext nwLaunchCtx) throws NwException {
        DataTransform dataTransform = dataTransformInputAndOptions.dataTransform();
        DataTransformExecutionDetail detail = dataTransformInputAndOptions.detail();

        AsyncLogicBlockBatchJobParameter params = new AsyncLogicBlockBatchJobParameter();
        params.setInput(dataTransformInputAndOptions.input());
        params.setOptions(dataTransformInputAndOptions.options());
        params.setSummary(dataTransform.getLbName());
        params.setLbName(dataTransform.getLbName());
        params.setDataTransform(detail.getNwId());
        params.setDraftMode(dataTransformInputAndOptions.header().isDraftMode());
        params.setBulkAudit(detail.isBulkAudit());
        params.setLaunchTenant(nwLaunchCtx.getTenant());
        params.setLaunchZone(nwLaunchCtx.getZone());
        params.setModifiedTables(dataTransform.getTablesModified());

        return queueJob(
                nwCtx,
                params,
                dependencyJobIds,
                new TransformSubmissionParams(true),
                null,
                true);
    }

    /**
     * Returns whatever identifier the batch operator's submit gives back. Null dependencies,
     * submission params or sequential key are passed to the builder as they are.
     */
    static String queueJob(
            @NonNull NwContext nwCtx,
            @NonNull AsyncLogicBlockBatchJobParameter params,
            @Nullable Collection<String> dependencyJobIds,
            @Nullable JCJobSubmissionParams jobSubmissionParams,
            @Nullable String sequentialExecutionKey,
            boolean submitImmediate) throws NwException {

        BatchJobContext jobContext
                = new BatchJobContext.Builder(nwCtx, BatchJobType.V2_ASYNC_LB, params)
                .setDependencies(dependencyJobIds)
                .setJCJobSubmissionParams(jobSubmissionParams)
                .setSequentialExecutionKey(sequentialExecutionKey)
                .build();
        return BatchRuntime.getServices().getOperator().submit(jobContext, submitImmediate);
    }

    @Override
    public void updateProgress(@NonNull String progress) {
        // Writes to the results first, so checkJobContext finds results present and copies them
        // into the job context. The boolean that check returns is dropped here.
        getResult().setProgress(progress);
        checkJobContext();
    }

    @Override
    public void updateSummary(@NonNull String summary) {
        getResult().setSummary(summary);
        checkJobContext();
    }

    /**
     * The error is always recorded on the job context. The notification detail adds one line per
     * data document, so error "Bad rows" with one document whose key is "Row" and value is "4"
     * gives "Bad rows<br>Row: 4<br>".
     */
    @Override
    public void updateError(@NonNull String error, @Nullable List<Document> data, @Nullable String type) {
        job.getJobContext().addError(new AsyncLogicBlockBatchJobError(error, data, type));
        if (data != null && !data.isEmpty()) {
            StringBuilder notificationDetail = new StringBuilder(error);
            notificationDetail.append("<br>");
            for (Document errorDetails : data) {
                notificationDetail
                        .append(errorDetails.getString("key")).append(": ")
                        .append(errorDetails.getString("value"))
                        .append("<br>");
            }
            job.setNotificationDetail(notificationDetail.toString());
        } else {
            job.setNotificationDetail(error);
        }
    }

    @Override
    public boolean checkJobContext() {
        // Results are copied into the context only if they already exist; the job's own check runs
        // in either case.
        if (job.getJobContext().getJobResults() != null) {
            updateJobContext();
        }
        return job.checkJobContext();
    }

    /**
     * The context's progress is the progress text, or the execution detail when progress is null
     * or empty. The summary is rebuilt from the stored result on every call, so repeated calls do
     * not stack names: result summary "12 rows" with logic block "LoadOrders" gives "12 rows,
     * LoadOrders", and an empty summary gives just "LoadOrders".
     */
    private void updateJobContext() {
        AsyncLogicBlockBatchJobResults result = getResult();
        if (StringUtils.isEmpty(result.getProgress())) {
            job.getJobContext().setProgress(result.getExecutionDetail());
        } else {
            job.getJobContext().setProgress(result.getProgress());
        }
        //update summary to include the logic block name
        if (StringUtils.isEmpty(result.getSummary())) {
            job.getJobContext().setSummary(((AsyncLogicBlockBatchJobParameter) job.getJobContext().getParameters()).getLbName());
        } else {
            job.getJobContext().setSummary(String.join(", ", result.getSummary(), ((AsyncLogicBlockBatchJobParameter) job.getJobContext().getParameters()).getLbName()));
        }
    }

    /**
     * The payload is only stored in the results and is not copied to the context here.
     */
    @Override
    public void updateResultPayload(@NonNull Document payload) {
        getResult().setPayload(payload);
    }

    @Override
    public void updateResultCommitted(@NonNull boolean committed) {
        getResult().setCommitted(committed);
    }

    @Override
    public void updateResultBackgroundTable(@NonNull String backgroundTable) {
        getResult().setBackgroundTable(backgroundTable);
    }

    /**
     * Calls updateJobContext directly, skipping the job's own check that updateProgress and
     * updateSummary trigger.
     */
    @Override
    public void updateResultExecutionDetail(@NonNull String executionDetail) {
        getResult().setExecutionDetail(executionDetail);
        updateJobContext();
    }

    @Override
    public int updateResultAddTransformMessage(DataTransformExecutionDetailMessage message) {
        return getResult().addTransformMessage(message);
    }

    /**
     * Creates and attaches an empty results object on first use, so every update method can write
     * without a null check. Later calls return that same object, cast to this results type.
     */
    private AsyncLogicBlockBatchJobResults getResult() {
        if (job.getJobContext().getJobResults() != null) {
            return (AsyncLogicBlockBatchJobResults) job.getJobContext().getJobResults();
        }
        AsyncLogicBlockBatchJobResults results = new AsyncLogicBlockBatchJobResults();
        job.getJobContext().setJobResults(results);
        return results;
    }

    public void setJob(AsyncLogicBlockBatchJob job) {
        this.job = job;
    }

    /**
     * This and the getters below read the job's submitted parameters. They return null, or false
     * for isDraft, when the context has none.
     */
    @Override
    public String getDataTransform() {
        if (job.getJobContext().getParameters() != null) {
            return ((AsyncLogicBlockBatchJobParameter) job.getJobContext().getParameters()).getDataTransform();
        }
        return null;
    }

    @Override
    public boolean isDraft() {
        if (job.getJobContext().getParameters() != null) {
            return ((AsyncLogicBlockBatchJobParameter) job.getJobContext().getParameters()).isDraftMode();
        }
        return false;
    }

    @Override
    public String getLaunchTenant() {
        if (job.getJobContext().getParameters() != null) {
            return ((AsyncLogicBlockBatchJobParameter) job.getJobContext().getParameters()).getLaunchTenant();
        }
        return null;
    }

    @Override
    public String getLaunchZone() {
        if (job.getJobContext().getParameters() != null) {
            return ((AsyncLogicBlockBatchJobParameter) job.getJobContext().getParameters()).getLaunchZone();
        }
        return null;
    }

    @Override
    public int getAdoptionCount() {
        return job.getJobContext().getAdoptionCount();
    }
}
