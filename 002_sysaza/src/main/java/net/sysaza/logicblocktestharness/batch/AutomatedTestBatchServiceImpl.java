/*
 * Queues the automated test batch jobs: single logic block tests, parallel test sets, sequential
 * test groups with their finishing job, and report tests. Each queue method wraps its input in the
 * parameter class its job type expects. It then calls a submitBatchJob overload, which builds a
 * BatchJobContext, submits it to the batch operator and returns the operator's identifier. When a
 * running job binds itself through setBatchJob, the same service also lets callers push progress
 * onto that job.
 */
package net.sysaza.logicblocktestharness.batch;

import java.util.Collection;

import net.sysaza.batch.BatchJob;
import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobParameters;
import net.sysaza.batch.BatchJobType;
import net.sysaza.batch.BatchRuntime;
import net.sysaza.dataaccess.AutomatedTestBatchService;
import net.sysaza.logicblocktestharness.LogicBlockTestHarnessGroupInitialization;
import net.sysaza.logicblocktestharness.parallel.batch.LogicBlockTestAllBatchJobParameter;
import net.sysaza.logicblocktestharness.sequentialgroup.LogicBlockTestSequentialGroupJobParameters;
import net.sysaza.logicblocktestharness.sequentialgroup.LogicBlockTestSequentialGroupJobSubmitter;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.reportautotest.batch.ReportAutoTestParameters;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class AutomatedTestBatchServiceImpl implements AutomatedTestBatchService {

    /**
     * Null unless a running job has bound itself. updateBatchProgress uses this to tell queuing
     * use apart from in-job use.
     */
    BatchJob job;

    public void setBatchJob(BatchJob job) {
        this.job = job;
    }

    @Override
    public @NonNull String queueLogicBlockTestParallelBatchJob(@NonNull NwContext nwCtx, @NonNull Document testDefinition) throws NwException {
        LogicBlockTestAllBatchJobParameter jobParams = new LogicBlockTestAllBatchJobParameter(testDefinition);
        return submitBatchJob(nwCtx, BatchJobType.V2_LOGIC_BLOCK_TEST_PARALLEL, jobParams);
    }

    @Override
    public @NonNull String queueLogicBlockTestBatchJob(@NonNull NwContext nwCtx, @NonNull Document testDefinition) throws NwException {
        LogicBlockTestSerialJobParameters jobParams = new LogicBlockTestSerialJobParameters();
        jobParams.setTestDefinition(testDefinition);
        return submitBatchJob(nwCtx, BatchJobType.V2_LOGIC_BLOCK_TEST, jobParams);
    }

    @Override
    public @NonNull String initializeLogicBlockTestSequentialGroupBatchJob(@NonNull NwContext nwCtx, @NonNull Document groupTestHeaderRecord) throws NwException {
        // A fresh UUID names the group session and is returned once initialization has run. The
        // number of sequential queues comes from the LBTestSequentialProcessingQueues property, or
        // 4 when it is not set. The submitter is given this service instance.
        String sessionId = DataUtils.getUUID();
        int numQueues = ConfigProperties.getProperty(Integer.class, "LBTestSequentialProcessingQueues", 4);
        new LogicBlockTestHarnessGroupInitialization().initializeGroupTest(new LogicBlockTestSequentialGroupJobSubmitter(this, numQueues), nwCtx, sessionId, groupTestHeaderRecord);
        return sessionId;
    }

    /**
     * Each group member test is typed SEQUENTIAL_GROUP and is submitted with the caller's
     * sequential execution key but no dependencies.
     */
    @Override
    public @NonNull String queueLogicBlockTestSequentialGroupBatchJob(@NonNull NwContext nwCtx, @NonNull Document testDefinition, String groupSessionId, String groupHeaderId, Document groupHeaderRecord, String sequentialExecutionKey) throws NwException {
        LogicBlockTestSequentialGroupJobParameters jobParams = new LogicBlockTestSequentialGroupJobParameters();
        jobParams.setTestDefinition(testDefinition);
        jobParams.setType("SEQUENTIAL_GROUP");
        jobParams.setGroupHeaderId(groupHeaderId);
        jobParams.setGroupHeaderRecord(groupHeaderRecord);
        jobParams.setGroupSessionId(groupSessionId);
        return submitBatchJob(nwCtx, BatchJobType.V2_LOGIC_BLOCK_TEST_SEQUENTIAL_GROUP, jobParams, null, sequentialExecutionKey);
    }

    /**
     * The finishing job has the same job type as the member tests but is typed
     * SEQUENTIAL_GROUP_FINISH. It has no test definition, carries the total test count, and is
     * submitted with dependencies instead of a sequential key.
     */
    @Override
    public @NonNull String queueLogicBlockTestSequentialGroupFinishBatchJob(@NonNull NwContext nwCtx, String groupSessionId, String groupHeaderId, Document groupHeaderRecord, int testCount, Collection<String> dependencies) throws NwException {
        LogicBlockTestSequentialGroupJobParameters jobParams = new LogicBlockTestSequentialGroupJobParameters();
        jobParams.setType("SEQUENTIAL_GROUP_FINISH");
        jobParams.setGroupHeaderId(groupHeaderId);
        jobParams.setGroupHeaderRecord(groupHeaderRecord);
        jobParams.setGroupSessionId(groupSessionId);
        jobParams.setTotalTestCount(testCount);
        return submitBatchJob(nwCtx, BatchJobType.V2_LOGIC_BLOCK_TEST_SEQUENTIAL_GROUP, jobParams, dependencies, null);
    }

    @Override
    public @NonNull String queueReportTestBatchJob(@NonNull NwContext nwCtx, @NonNull Document testDefinition) throws NwException {
        ReportAutoTestParameters jobParams = new ReportAutoTestParameters();
        jobParams.setTestExecution(testDefinition);
        return submitBatchJob(nwCtx, BatchJobType.V2_REPORT_TEST, jobParams);
    }

    @Override
    public @NonNull String queueReportTestBatchJobWithDependencies(@NonNull NwContext nwCtx, @NonNull Document testDefinition, Collection<String> dependencies) throws NwException {
        ReportAutoTestParameters jobParams = new ReportAutoTestParameters();
        jobParams.setTestExecution(testDefinition);
        return submitBatchJob(nwCtx, BatchJobType.V2_REPORT_TEST, jobParams, dependencies);
    }

    /**
     * The only overload that sets a sequential execution key; the private overloads below build
     * the context without one.
     */
    public static String submitBatchJob(NwContext nwCtx, BatchJobType jobType, BatchJobParameters jobParams, @Nullable Collection<String> dependencies, @Nullable String sequentialExecutionKey) throws NwException {
        BatchJobContext jobContext = new BatchJobContext.Builder(nwCtx, jobType, jobParams)
                        .setDependencies(dependencies)
                        .setSequentialExecutionKey(sequentialExecutionKey)
                        .build();
        return BatchRuntime.getServices().getOperator().submit(jobContext);
    }

    /**
     * Delegates with null dependencies.
     */
    private static String submitBatchJob(NwContext nwCtx, BatchJobType jobType, BatchJobParameters jobParams) throws NwException {
        return submitBatchJob(nwCtx, jobType, jobParams, null);
    }

    private static String submitBatchJob(NwContext nwCtx, BatchJobType jobType, BatchJobParameters jobParams, Collection<String> dependencies) throws NwException {
        BatchJobContext jobContext = new BatchJobContext.Builder(nwCtx, jobType, jobParams).setDependencies(dependencies).build();
        return BatchRuntime.getServices().getOperator().submit(jobContext);
    }

    /**
     * Sets the progress on the bound job and returns the job's own check of its context. With no
     * bound job it returns true.
     */
    @Override
    public boolean updateBatchProgress(@NonNull String progress) {
        if (job != null) {
            job.getJobContext().setProgress(progress);
            return job.checkJobContext();
        }
        return true;
    }
}
