package net.sysaza.datageneration.batch;

import java.util.List;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobType;
import net.sysaza.batch.BatchRuntime;
import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.composer.JCJobSubmissionParams;
import net.sysaza.datagenerator.batch.DataGenBatchService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Queue a data gen job to batch for execution.
 *
 */
public class DataGenBatchServiceImpl implements DataGenBatchService {


    /**
     * Queue a data generation batch job.
     *
     * @param nwCtx The context
     * @param cloudDb Cloud DB structure for the job
     * @param dataGeneratorName The data generator name
     * @param dependencyJobIds Job ID dependencies
     * @param jobSubmissionParams Parameters for the job submission
     * @return The JobID as a string
     * @throws NwException If the job cannot be submitted
     */
    public @NonNull String queueDataGenBatchJob(@NonNull NwContext nwCtx, CloudDatabases cloudDb, String dataGeneratorName, List<String> dependencyJobIds, JCJobSubmissionParams jobSubmissionParams) throws NwException {

        final DataGenBatchJobParameters params = new DataGenBatchJobParameters(dataGeneratorName);
        // V2_DATA_GEN ties this submission to DataGenBatchJobFactory, which builds DataGenBatchJob
        // and casts the parameters back to DataGenBatchJobParameters.
        final BatchJobContext jobContext = new BatchJobContext.Builder(nwCtx, BatchJobType.V2_DATA_GEN, params)
            .setDependencies(dependencyJobIds)
            .setJCJobSubmissionParams(jobSubmissionParams)
            .build();

        // Returns the job ID from the operator. The steps are added later, when the job is
        // initialized.
        return BatchRuntime.getServices().getOperator().submit(jobContext, cloudDb);

    }

}
