/*
 * Registers the metadata indexing job with the batch framework. It names the parameter, result and
 * error classes for this job's stored data, builds an IndexBatchJob from a job context, and claims
 * only the V2_METADATA_INDEX job type.
 */
package net.sysaza.index.batch;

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

public class IndexBatchJobFactory implements BatchJobFactory {

  @Override
  public @NonNull Class<? extends BatchJobParameters> getParametersClass() {
    return IndexBatchJobParameters.class;
  }

  public @Nullable Class<? extends BatchJobResults> getResultsClass() {
    return IndexBatchJobResults.class;
  }

  public @Nullable Class<? extends BatchJobError> getErrorClass() {
    return IndexBatchJobError.class;
  }

  public @NonNull BatchJob getJobInstance(@NonNull BatchJobContext jobContext) {
    return new IndexBatchJob(jobContext);
  }

  public Set<BatchJobType> getTypes() {
    // EnumSet.of returns a new set containing exactly this one job type.
    return EnumSet.of(BatchJobType.V2_METADATA_INDEX);
  }


}
