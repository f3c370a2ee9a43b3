/*
 * Registers the migration job with the batch framework. It ties the V2_MIGRATION type to
 * MigrationBatchJobParameters, MigrationBatchJobResults and MigrationBatchError and creates a
 * MigrationBatchJob for each context.
 */
package net.sysaza.migration.batch;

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

public class MigrationBatchJobFactory implements BatchJobFactory {

	@SuppressWarnings("rawtypes")
	@Override
    public @NonNull Class<? extends BatchJobParameters> getParametersClass() {
		return MigrationBatchJobParameters.class;
	}
	
	@SuppressWarnings("rawtypes")
	@Override
    public @Nullable Class<? extends BatchJobResults> getResultsClass() {
		return MigrationBatchJobResults.class;
	}
	
	@SuppressWarnings("rawtypes")
	@Override
    public @Nullable Class<? extends BatchJobError> getErrorClass() {
		return MigrationBatchError.class;
	}
	
	@Override
    public @NonNull BatchJob getJobInstance(@NonNull final BatchJobContext jobContext) {
		// The job constructor is package-private, so jobs of this kind are created here within the
		// package.
		return new MigrationBatchJob(jobContext);
	}

	@Override
	public Set<BatchJobType> getTypes() {
		// This factory serves only the V2_MIGRATION type.
		return EnumSet.of(BatchJobType.V2_MIGRATION);
	}
}
