/*
 * Prepares and closes out a data generation batch job. initialize rejects zones that disallow
 * generation, then loads and validates the named data generator. Next it empties the tables of
 * record generators flagged for deletion, and only then queues DATA_GEN steps. Each step covers
 * part of one record generator's repeat count, capped at MAX_RECORDS_TO_INSERT_PER_STEP, and a
 * summary goes on the job context. finish reads the step outcomes from that same context to set
 * the job status.
 */
package net.sysaza.datageneration.batch;

import java.time.Duration;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobStatus;
import net.sysaza.batch.BatchJobSteps;
import net.sysaza.batch.BatchStepType;
import net.sysaza.batch.ParallelBatchJob;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.datagenerator.DataGeneratorUtils;
import net.sysaza.datagenerator.exceptions.DataGeneratorException;
import net.sysaza.datagenerator.model.DataGenerator;
import net.sysaza.datagenerator.model.DataGeneratorRecordGeneratorsSTRow;
import net.sysaza.datagenerator.model.RecordGenerator;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementHighLevelBuilder;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwMessageUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Contains the route for the data generation batch job, including step generation.
 *
 */
public class DataGenBatchJob extends ParallelBatchJob {

    /* Splits a high repeat count across several steps. */
    private static final int MAX_RECORDS_TO_INSERT_PER_STEP = ConfigProperties.getIsTest() ? 100 : 1000;

    /**
     * Kept so initialize and finish can add steps and set status and summary on the context this
     * job was built from.
     */
    private final BatchJobContext jobContext;
    /**
     * Holds the data generator name that drives both initialize and the notification message.
     */
    private final DataGenBatchJobParameters params;

    /**
     * Constructor.
		 * 
		 * @param inJobContext The job context
     */
    DataGenBatchJob(@NonNull BatchJobContext inJobContext) {
        super(inJobContext);
        this.jobContext = inJobContext;
        this.params = inJobContext.getParameters();
    }

    @Override
    public void initialize(@NonNull NwContext nwUserContext) throws NwException {

        // Runs before anything is fetched or deleted, so a disallowed zone leaves every table
        // untouched.
        if (!nwUserContext.getZoneData().isDataGenerationAllowed())
            throw new DataGeneratorException(DataGeneratorException.ErrorCode.BATCH_JOB_ZONE_NOT_ALLOWED, nwUserContext.getZone());

        // Validation comes before the delete loop, so an invalid generator fails before any table
        // is wiped.
        final DataGenerator dataGenerator = DataGeneratorUtils.fetchDataGeneratorByName(this.params.getDataGeneratorName(), nwUserContext);
        dataGenerator.recursivelyValidate(nwUserContext);


        // All flagged tables are emptied before the first step is queued.
        for (DataGeneratorRecordGeneratorsSTRow row : dataGenerator.getRecordGenerators() ) {
            if (row.shouldDeleteTableData()) {
                RecordGenerator rg = DataGeneratorUtils.fetchRecordGeneratorByName(row.getRecordGeneratorName(), nwUserContext);
                deleteAllDataInTable(rg.getTableName(), nwUserContext);
            }
        }

        int totalRecordCount = 0;
        for (DataGeneratorRecordGeneratorsSTRow row: dataGenerator.getRecordGenerators()) {

            long repeatCount = row.getRepeatCount();
            totalRecordCount += repeatCount;
            // The comparison is strict, so a count equal to the cap stays in one step. For
            // example, 2500 with a cap of 1000 yields steps of 1000, 1000 and 500. A count of 0
            // still yields one step with 0 inserts.
            while (repeatCount > MAX_RECORDS_TO_INSERT_PER_STEP) {
                final DataGenBatchStepParameters stepParameters = new DataGenBatchStepParameters(row.getRecordGeneratorName(),
                    MAX_RECORDS_TO_INSERT_PER_STEP);
                jobContext.addStep(BatchStepType.DATA_GEN, stepParameters);
                repeatCount -= MAX_RECORDS_TO_INSERT_PER_STEP;
            }

            final DataGenBatchStepParameters stepParameters = new DataGenBatchStepParameters(row.getRecordGeneratorName(),
                repeatCount);
            jobContext.addStep(BatchStepType.DATA_GEN, stepParameters);
        }
        // The summary reports the sum of every row's repeat count and the number of record
        // generator rows.
        jobContext.setSummary (NwMessageUtils.getLocalizedMessage(nwUserContext.getLocale(), "datagenmessages", "SUMMARY",
            String.valueOf(totalRecordCount), String.valueOf(dataGenerator.getRecordGenerators().size()) ));
    }

    private static void deleteAllDataInTable(String table, NwContext nwUserContext ) throws NwException {
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwUserContext, table);
        try (NwDbConnection tenantConn = NwDbConnection.getUncachedConnection(nwUserContext, BdmType.TENANT)) {

            // With no header-detail table, only the named table is deleted. Otherwise the header
            // is deleted first, then each detail table in list order.
            if (StringUtils.isEmpty(bdm.getHeaderDetailTable())) {
                new NwDbDeleteStatementHighLevelBuilder(nwUserContext, table).build().execute(tenantConn);
            } else {

                // delete the header table, then each of its detail tables
                new NwDbDeleteStatementHighLevelBuilder(nwUserContext, table).build().execute(tenantConn);
                for (String detailTable : bdm.getDetailSchemaList()) {
                    new NwDbDeleteStatementHighLevelBuilder(nwUserContext, detailTable).build().execute(tenantConn);
                }
            }
            // One commit after all deletes, on a single uncached tenant connection closed by
            // try-with-resources.
            tenantConn.commit();
        }
    }


    @Override
    public @NonNull Duration orphanTimeout() {
        return Duration.ofHours(24);
    }

    @Override
    public void finish(@NonNull NwContext nwUserContext) {
        final BatchJobSteps steps = jobContext.getJobSteps();
        // A null step list counts as failure. Success needs a step list with zero failed steps.
        if (steps != null && steps.getStepsFailed() == 0) {
            this.jobContext.setStatus(BatchJobStatus.SUCCESS);
        } else {
            this.jobContext.setStatus(BatchJobStatus.FAILED);

        }
    }

    /**
     * Get the notification message for the data generation batch job.
		 *
     * @return The localized message
     */
    @Override
    public @NonNull String getNotificationMessage(NwContext nwContext ) {
        // The message is filled with the generator name and the job's zone.
        return NwMessageUtils.getLocalizedMessage(nwContext.getLocale(),  "datagenmessages", "NOTIFICATION_DETAILS",
            this.params.getDataGeneratorName(), getJobContext().getZone());
    }


}
