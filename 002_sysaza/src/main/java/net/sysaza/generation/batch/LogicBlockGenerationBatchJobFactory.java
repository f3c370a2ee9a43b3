/*
 * Declares the parameter, error and results classes for V2_LBGEN jobs and creates a
 * LogicBlockGenerationBatchJob for each job context.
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

public class LogicBlockGenerationBatchJobFactory implements BatchJobFactory {

  @Override
  public @NonNull Class<? extends BatchJobParameters> getParametersClass() {
    return GenerationBatchJobParameter.class;
  }

  @Override
  public @Nullable Class<? extends BatchJobError> getErrorClass() {
    return GenerationBatchJobError.class;
  }

  @Override
  public @NonNull BatchJob getJobInstance(@NonNull BatchJobContext jobContext) {
    // Each call returns a new job, and the factory itself holds no state.
    return new LogicBlockGenerationBatchJob(jobContext);
  }

  @Override
  public Class<? extends BatchJobResults> getResultsClass() {
    return GenerationBatchJobResults.class;
  }

  @Override
  public Set<BatchJobType> getTypes() {
    // Only the single-item type V2_LBGEN is listed; V2_GENALLLB is not.
    return EnumSet.of(BatchJobType.V2_LBGEN);
  }
}
