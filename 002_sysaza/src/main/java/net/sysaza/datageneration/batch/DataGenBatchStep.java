package net.sysaza.datageneration.batch;

import net.sysaza.batch.AbstractBatchStep;
import net.sysaza.batch.BatchJobStatus;
import net.sysaza.batch.BatchStepContext;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.datagenerator.DataGeneratorUtils;
import net.sysaza.datagenerator.model.RecordGenerator;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Perform a data generation operation to Nate.
 *
 */
public class DataGenBatchStep extends AbstractBatchStep {

    private final DataGenBatchStepParameters params;
    private final BatchStepContext batchStepContext;

    /**
     * Constructor.
		 * 
		 * @param inBatchStepContext Context
     */
    DataGenBatchStep(@NonNull BatchStepContext inBatchStepContext) {
        super(inBatchStepContext);
        this.batchStepContext = inBatchStepContext;
        this.params = inBatchStepContext.getParameters();
    }

    /**
     * Execute the data generation step.
		 * 
		 * @param nwUserContext NextWorld context
		 * 
		 * @throws NwException Processing exception
     */
    @Override
    public void execute(@NonNull NwContext nwUserContext ) throws NwException {

        int successfulInserts = 0;

        try {
            final RecordGenerator recordGenerator = DataGeneratorUtils.fetchRecordGeneratorByName(this.params.getRecordGeneratorName(), nwUserContext);

            // Saved so the caller's security setting is restored in finally, even when an insert
            // fails.
            final boolean wasSkipAllSecurity = nwUserContext.shouldSkipAllSecurity();

            try {
                nwUserContext.setSkipAllSecurity(true);


                // The count is at most MAX_RECORDS_TO_INSERT_PER_STEP when the step is built by
                // DataGenBatchJob.
                for (long i = 0; i < this.params.getInsertCount(); i++) {
                /*
                    For every single record, we create + commit a Nate container. Primary key violations
                    do not occur until the commit, so this is needed to know which record # actually failed.
                 */
                    NateService.getService().createContainer(nwUserContext);


                    recordGenerator.generateAndInsertPendingNateRecord(nwUserContext, 1);
                    NateService.getService().getContainer(nwUserContext).commitContainer(nwUserContext);
                    nwUserContext.commit();

                    // Counted only after both commits, so the error reports exactly the records
                    // that persisted.
                    successfulInserts++;
                }

                this.batchStepContext.setStatus(BatchJobStatus.SUCCESS);
            } finally {
                nwUserContext.setSkipAllSecurity(wasSkipAllSecurity);
            }
        } catch (NwException e) {

            // If fetching the generator fails, this reports 0 successes out of the full count.
            // Records committed before a failure are not rolled back.
            this.batchStepContext.setError(new DataGenBatchJobError(e.getLocalizedMessage(), successfulInserts, this.params.getInsertCount()));
            this.batchStepContext.setStatus(BatchJobStatus.FAILED);

        }

    }
}
