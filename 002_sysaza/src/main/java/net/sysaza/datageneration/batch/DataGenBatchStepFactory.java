package net.sysaza.datageneration.batch;

import java.util.EnumSet;
import java.util.Set;

import net.sysaza.batch.BatchJobError;
import net.sysaza.batch.BatchStep;
import net.sysaza.batch.BatchStepContext;
import net.sysaza.batch.BatchStepFactory;
import net.sysaza.batch.BatchStepParameters;
import net.sysaza.batch.BatchStepType;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Get objects involved with the data generation batch step.
 *
 */
public class DataGenBatchStepFactory implements BatchStepFactory {

		/**
     * Get the types of data generation batch steps.
		 * 
     * @return The data generation step types
     */
    @Override
    public @NonNull Set<BatchStepType> getTypes() {
        // Must match the step type DataGenBatchJob passes to addStep, or the queued steps will not
        // reach this factory.
        return EnumSet.of(BatchStepType.DATA_GEN);
    }

		/**
     * Get the data generation step parameters classes.
		 *
     * @return The parameters classes
     */
    @Override
    public Class<? extends BatchStepParameters> getParametersClass() {
        return DataGenBatchStepParameters.class;
    }

		/**
     * Get the data generation step instance.
		 * 
		 * @param stepContext The data generation step context
		 * 
     * @return The step instance
     */
    @Override
    public @NonNull BatchStep getStepInstance(@NonNull BatchStepContext stepContext) {
        return new DataGenBatchStep(stepContext);
    }

		/**
     * Get the class reference for the error (same as job).
		 * 
     * @return The error class
     */
    @Override
    public @Nullable Class<? extends BatchJobError> getErrorClass() {
        // This is the same error class the job factory returns.
        return DataGenBatchJobError.class;
    }

}
