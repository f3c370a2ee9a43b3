/*
 * Registers the V2_APPGEN job type with the batch runtime. It names GenerationBatchJobParameter,
 * GenerationBatchJobResults and GenerationBatchJobError as that type's data classes, and builds an
 * ApplicationGenerationBatchJob for each job context it receives.
 */
package net.sysaza.generation.batch;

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

public class ApplicationGenerationBatchJobFactory implements BatchJobFactory {

	@Override
	public @NonNull Class<? extends BatchJobParameters> getParametersClass() {
		return GenerationBatchJobParameter.class;
	}

	@Override
	@Nullable
	public Class<? extends BatchJobError> getErrorClass() {
		return GenerationBatchJobError.class;
	}

	@Override
	public @NonNull BatchJob getJobInstance(@NonNull BatchJobContext jobContext) {
		return new ApplicationGenerationBatchJob(jobContext);
	}

	@Override
	public Class<? extends BatchJobResults> getResultsClass() {
		return GenerationBatchJobResults.class;
	}

	@Override
	public Set<BatchJobType> getTypes() {
		// Only V2_APPGEN is returned, so no other type maps to this factory.
		return EnumSet.of(BatchJobType.V2_APPGEN);
	}
}
