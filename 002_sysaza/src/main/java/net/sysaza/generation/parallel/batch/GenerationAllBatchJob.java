package net.sysaza.generation.parallel.batch;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobService;
import net.sysaza.batch.BatchJobStatus;
import net.sysaza.batch.BatchJobType;
import net.sysaza.batch.BatchJobWaitConfiguration;
import net.sysaza.batch.BatchRuntime;
import net.sysaza.batch.BatchStepType;
import net.sysaza.batch.ParallelBatchJob;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.generation.batch.GenerationBatchJobError;
import net.sysaza.generation.batch.GenerationExecutionUtility;
import net.sysaza.generationhandler.GenerationBatchService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwExceptionUtils;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * {@code GenerationAllBatchJob} is a batch job that builds a generation step for every application or
 * logic block (optionally limited to a given "Lifecycle" or a set of ids). The steps are then
 * generated in parallel.
 */
public class GenerationAllBatchJob extends ParallelBatchJob {
    // static members and types
    /**
     * A timeout in hours to wait for the generation all job to finish.
     */
    private static final int FINISH_WAIT_TIME = 12;
    /**
     * Amount of time in seconds between polling periods for the job.
     */
    private static final int FINISH_POLL_TIME = 60;

    /**
     * The {@code BatchJobContext} for the job.
     */
    private final BatchJobContext job;
    /**
     * The job's parameters.
     */
    private final GenerationAllBatchJobParameter params;

    /**
     * Constructor:
     * 
     * Constructs the batch job binding it to the batch job.
     * 
     * @param jobContext
     *            the {@code BatchJobContext} bound to this job.
     */
    GenerationAllBatchJob(@NonNull BatchJobContext jobContext) {
        super(jobContext);
        job = jobContext;
        // The cast relies on GenerationAllBatchJobFactory declaring GenerationAllBatchJobParameter
        // as the parameters class; any other parameter type fails here with ClassCastException.
        params = jobContext.getParameters();
    }

    /**
     * Initializes the logic for adding generation steps for all matching assets.
     */
    @Override
    public void initialize(@NonNull NwContext nwUserContext) throws NwException {
        Map<String, NwDataFieldType> fieldTypeMap = new HashMap<>();

        // The table is chosen from the parameter's job type, not from the type this job was
        // registered under. Only V2_APPGEN reads Applications; every other value reads
        // LogicBlocks.
        String nameTable;
        String nameField;

        // pick the table and name field according to type of builder
        if (params.getJobType() == BatchJobType.V2_APPGEN) {
            nameTable = "Applications";
            nameField = "ApplicationName";
        } else {
            nameTable = "LogicBlocks";
            nameField = "LogicBlock";
        }

        // The name field is typed even without a range filter, because it is also the sort key.
        fieldTypeMap.put(nameField, NwDataFieldType.TEXT);
        Document query = new Document();
        // Tenancy is skipped in the builder below, so this explicit tenant filter is what limits
        // rows to the caller's tenant.
        query.put("nwTenantStripe", nwUserContext.getTenant());
        fieldTypeMap.put("nwTenantStripe", NwDataFieldType.TEXT);

        // keep the old behavior if we don't specify a lifecycle, otherwise add lifecycle to the query
        if (!StringUtils.isEmpty(params.getLifecycle())) {
            query.put("Lifecycle", params.getLifecycle());
            fieldTypeMap.put("Lifecycle", NwDataFieldType.TEXT);
        }
        if (!StringUtils.isEmpty(params.getRangeFrom())) {
            // The range is inclusive ($ge). This is how a re-queued child job resumes at the first
            // name this job did not add.
            query.put(nameField, new Document("$ge", params.getRangeFrom()));
        }

        // Populate nwIdsToGen. This will limit the number of generation to this set
        Set<String> nwIdsToGen = params.getNwIdsToGen() == null ? new HashSet<>() : new HashSet<>(params.getNwIdsToGen());
        // An empty or null id list means no id restriction, not "generate nothing".
        if (!nwIdsToGen.isEmpty()) {
            fieldTypeMap.put("nwId", NwDataFieldType.ID);
            query.put("nwId", new Document("$in", Arrays.asList(nwIdsToGen.toArray())));
        }
        // setting streamMode to true will return a resultset that must be closed
        NwDbQueryStatement statement = new NwDbQueryStatementLowLevelBuilder(nwUserContext, Map.entry(nameTable, BdmType.TENANTCORE))
                .setFieldTypeMap(fieldTypeMap)
                .setFilterCriteria(query)
                .setSkipTenancy(true)
                .setStreamMode(true)
                .setSortOrder(List.of(nameField))
                .build();

        // Generate all events. If we exceeds the numbers, save the progress back to record and re-queue the job.
        try (NwDbConnection nwDbConn = NwDbConnection.getConnection(nwUserContext, BdmType.TENANTCORE);
                NwDbQueryResultSet resultSet = statement.execute(nwDbConn)) {
            // Cache passed to shouldSkip so each lifecycle is checked once per run instead of once
            // per record.
            Map<String, Boolean> lifeGen = new HashMap<>();
            String last = null;
            boolean stopped = false;
            // loop through each row
            int cnt = 0;
            // Once stopped is set, the continue below ends the loop without reading further rows.
            while (resultSet.hasNext() && !stopped) {
                Document nextAppOrLBRecord = resultSet.next();
                // Check if it is one that should be skipped.
                if (shouldSkip(nwUserContext, nextAppOrLBRecord, lifeGen, params)) {
                    continue;
                }
                // We encountered something we need to generate.  Check if we hit the limits
                if (cnt > 999) {
                    // Limits reached.  We need to queue us up for later to finish off.
                    last = nextAppOrLBRecord.getString(nameField);
                    stopped = true;
                    continue;
                }
                // Limit not reached.  Adds it as a step now
                GenerationAllBatchStepParameter stepParameters = new GenerationAllBatchStepParameter(getAssetName(params, nextAppOrLBRecord), nextAppOrLBRecord.getString("nwId"), nextAppOrLBRecord.getString("Lifecycle"), params.getJobType(), params.getAotMode());
                job.addStep(BatchStepType.GENERATION, stepParameters);
                cnt++;
            }
            // we stopped due to limits reached.
            if (stopped) {
                // Update our parameters first, then queue another job
                if (StringUtils.isEmpty(params.getRangeFrom())) {
                    // getSummary only shows a range when rangeFrom is set. "A" makes an open start
                    // display as "A/<first letter of last>".
                    params.setRangeFrom("A");
                }
                params.setRangeTo(last);
                job.setSummary(params.getSummary(nwUserContext));
                // Requeue a new job
                GenerationBatchService service = GenerationBatchService.getService();
                String childId;
                if (params.getJobType() == BatchJobType.V2_APPGEN) {
                    // This job's id selection and the resume name are passed on, so the child
                    // continues the same set from where this job stopped.
                    childId = service.queueApplicationGenerationAllBatchJob(nwUserContext, params.getLifecycle(), null, params.getAotMode(), last, nwIdsToGen);
                } else {
                    childId = service.queueLogicBlockGenerationAllBatchJob(nwUserContext, params.getLifecycle(), null, last, nwIdsToGen);
                }
                // Stored so finish knows there is a child to wait for. It is set only when the
                // limit was hit.
                params.setChildId(childId);
            }

            // we are done adding all the steps for the batch job.
            job.setSummary(params.getSummary(nwUserContext) + " (" + cnt + ")");
            NwServerLogger.trace(() -> "Done adding steps.");
        } catch (NwException ex) {
            // this stores a "nice" version of the failure in the notification log for the batch job.
            NwServerLogger.info(() -> "Failed to generate instances for gen all: " + ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
            // Records a readable error on the job before rethrowing, so the failure is visible
            // even though the exception still fails initialize.
            job.addError(new GenerationBatchJobError(ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE), "Unknown", "Unknown"));
            throw ex;
        }
    }

    /**
     * Uses the same job-type rule as initialize, so the name comes from the field the query sorted
     * on.
     */
    private static String getAssetName(GenerationAllBatchJobParameter params, Document next) {
        if (params.getJobType() == BatchJobType.V2_APPGEN) {
            return next.getString("ApplicationName");
        }
        return next.getString("LogicBlock");
    }

    /**
     * Helper method to check if generation should be skipped for a certain application/logicblock record.
     *
     * @param nwUserContext
     *            The current user's context
     * @param appOrLBRecord
     *            The application or logicblock record
     * @param lifeGen
     *            A mutable map which will be populated as this method is called multiple times. It will be used
     *            as a cache and keeps through multiple calls to this method.
     * @param params
     *            The generation batch job's parameters
     *
     * @return {@code true} if this record should be skipped.
     *
     * @throws NwException
     */
    static boolean shouldSkip(NwContext nwUserContext, Document appOrLBRecord, Map<String, Boolean> lifeGen, GenerationAllBatchJobParameter params)
            throws NwException {
        // A record is skipped if it meets any one of the conditions below; the order only decides
        // which rule matches first.
        boolean skip = false;
        // A missing flag counts as false, and a missing SystemGroup counts as "", so neither
        // causes a skip.
        boolean isExtensionV3 = appOrLBRecord.getBoolean("IsExtensionV3", false);
        boolean isPlayPen = StringUtils.equals(appOrLBRecord.get("SystemGroup", ""), "Playpen");

        // Determines if we should skip this Generation
        if (StringUtils.equalsAny("SecurityGroup", appOrLBRecord.getString("ApplicationType"), appOrLBRecord.getString("BlockType"))) {
            skip = true;
        } else if (StringUtils.isEmpty(params.getLifecycle()) && !GenerationExecutionUtility.shouldGenAll(nwUserContext, lifeGen, appOrLBRecord.getString("Lifecycle"))) {
            skip = true;
        } else if (params.getJobType() == BatchJobType.V2_APPGEN && (isExtensionV3 || isPlayPen)) { // Do not generate app and utility modules for extension v3 and playpen
            skip = true;
        }
        if (skip) {
            NwServerLogger.verbose(() -> "Skipping " + params.getJobType() + " of " + getAssetName(params, appOrLBRecord));
        }
        return skip;
    }

    /**
     * Method to finish off the GenerationAll Batch Job. If we have a child Gen All, we need to
     * wait for it to finish.
     *
     * @param nwUserContext
     */
    @Override
    public void finish(@NonNull NwContext nwUserContext) throws NwException {
        String childId = params.getChildId();
        // Waiting defaults to off. In that case the job completes at once while any child job
        // keeps running independently.
        boolean waitForParallel = ConfigProperties.getProperty(Boolean.class, "WaitForParallel", false);
        BatchJobStatus finalStatus = BatchJobStatus.COMPLETED;
        if (StringUtils.isNotEmpty(childId)) {
            // If we need to wait for parallel
            if (waitForParallel) {
                // The current progress is kept so the finally block can restore it whether the
                // wait succeeds or fails.
                String originalProgress = job.getProgress();
                try {
                    // Mark in as "Waiting for child Gen"
                    job.setProgress("Waiting for child gen all - " + originalProgress);
                    // Persisted before the wait so the "waiting" progress is visible while this
                    // thread blocks.
                    flushRecord(nwUserContext);
                    // wait
                    waitForJob(nwUserContext);
                } catch (NwException ex) {
                    // If "wait" failed, log an error
                    job.addError(new GenerationBatchJobError("Wait for child gen all failed. childId = " + childId, "Wait", params.getLifecycle(), String.join(System.lineSeparator(), NwExceptionUtils.prettyStackTrace(ex))));
                    // A failed or timed-out wait downgrades the result to WARNING; it never fails
                    // the job.
                    finalStatus = BatchJobStatus.WARNING;
                } finally {
                    job.setProgress(originalProgress);
                }
            }
        }
        job.setStatus(finalStatus);
    }

    /**
     * Pushes back the current status of this record back to the database.
     *
     * @param nwCtx
     */
    private void flushRecord(NwContext nwCtx) throws NwException {
        // The heartbeat is renewed together with the record update, so a long wait does not leave
        // the job looking orphaned.
        BatchRuntime.getServices().getRepository().query(nwCtx, job.getNwId(), ((jobRepositoryConnection, jobContext) -> {
            jobContext.updateHeartbeat(orphanTimeout());
            jobRepositoryConnection.update(job);
        }));
    }

    /**
     * Method to wait for the related job (child job) to finish before this job returns.
     *
     * @param nwCtx
     */
    private void waitForJob(NwContext nwCtx) throws NwException {
        // The wait lasts at most 12 hours with a poll every 60 seconds (up to 720 polls). Each
        // poll flushes the record, which keeps the heartbeat current.
        BatchJobWaitConfiguration waitConfiguration = new BatchJobWaitConfiguration(Duration.ofHours(FINISH_WAIT_TIME)).waitForJobToEnd(params.getChildId())
                .setPollInterval(Duration.ofSeconds(FINISH_POLL_TIME))
                .setJobContextSetConsumer(jobContextSet -> flushRecord(nwCtx));
        BatchJobService.getService().waitForJobs(nwCtx, waitConfiguration);
    }

    /**
     * An adopted job repeats the full finish logic, including waiting again on the child job.
     */
    @Override
    public void adoptFinish(@NonNull NwContext nwUserContext) throws NwException {
        finish(nwUserContext);
    }

    /**
     * Gets the notification message for the job.
     * 
     * @see net.sysaza.batch.BatchJob#getNotificationMessage(NwContext)
     */
    @Override
    public @NonNull String getNotificationMessage(NwContext nwContext) {
        BatchJobContext jobContext = getJobContext();

        String msg = "Zone: " + jobContext.getZone();

        // A lifecycle takes precedence; the id-selection marker appears only when no lifecycle is
        // set.
        if (!StringUtils.isEmpty(params.getLifecycle())) {
            msg += ", Lifecycle: " + params.getLifecycle();
        } else if (params.getNwIdsToGen() != null && !params.getNwIdsToGen().isEmpty()) {
            msg += ": select ";
        }

        msg += " " + jobContext.getStatus().getLabel();

        return msg;
    }

    /**
     * Gets a message describing the job's details.
     *
     * @see net.sysaza.batch.BatchJob#getNotificationDetails(NwContext)
     */
    @Override
    public @NonNull String getNotificationDetails(@NonNull NwContext nwContext) {
        // We don't have anything else to show beyond the notification message.
        return this.getNotificationMessage(nwContext);
    }
}
