package net.sysaza.datageneration.batch;

import java.util.EnumSet;
import java.util.Set;

import net.sysaza.batch.BatchJob;
import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobError;
import net.sysaza.batch.BatchJobFactory;
import net.sysaza.batch.BatchJobParameters;
import net.sysaza.batch.BatchJobResults;
import net.sysaza.batch.BatchJobType;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Generates the objects that involve creating the data generator job.
 *
 */
public class DataGenBatchJobFactory implements BatchJobFactory {

    /**
     * The parameters required to submit a new data generation batch job.
		 * 
     * @return The parameters class
     */
    @Override
    public @NonNull Class<? extends BatchJobParameters> getParametersClass() {
        return DataGenBatchJobParameters.class;
    }

		/**
     * The data generator batch job error.
		 * 
     * @return The error class
     */
    @Override
    public @Nullable Class<? extends BatchJobError> getErrorClass() {
        // The step factory returns this same class, so job and step errors share one stored shape.
        return DataGenBatchJobError.class;
    }

    /**
     * Get the instance of the data generator job.
		 * 
		 * @param jobContext The job context
		 * 
     * @return The batch job
     */
    @Override
    public @NonNull BatchJob getJobInstance(@NonNull BatchJobContext jobContext) {
        return new DataGenBatchJob(jobContext);
    }

    /**
     * Get the results class; presently none necessary.
     * @return The results class
     */
    @Override
    public Class<? extends BatchJobResults> getResultsClass() {
        // This results class has no fields.
        return DataGenBatchJobResults.class;
    }

		/**
     * Get the job types.
		 * 
     * @return The job types
     */
    @Override
    public Set<BatchJobType> getTypes() {
        // Must match the type used when the job is submitted in DataGenBatchServiceImpl, or this
        // factory will not be chosen for the job.
        return EnumSet.of(BatchJobType.V2_DATA_GEN);
    }
}
