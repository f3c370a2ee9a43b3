/*
 * Registers the composable report job with the batch framework. It declares the single job type
 * V2_EXECUTE_COMPOSABLE_REPORT, names ComposableReportBatchJobParameters as the class its
 * parameters bind to, and builds a new ComposableReportBatchJob for each job context it receives.
 */
package net.sysaza.reporting.executions;

import java.util.EnumSet;
import java.util.Set;

import net.sysaza.batch.BatchJob;
import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobFactory;
import net.sysaza.batch.BatchJobParameters;
import net.sysaza.batch.BatchJobType;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Report Composable Batch Job Factory
 */
public class ComposableReportBatchJobFactory implements BatchJobFactory {

  @Override
  public @NonNull Class<? extends BatchJobParameters> getParametersClass() {
    return ComposableReportBatchJobParameters.class;
  }

  @Override
  public @NonNull BatchJob getJobInstance(@NonNull BatchJobContext jobContext) {
    return new ComposableReportBatchJob(jobContext);
  }

  @Override
  public Set<BatchJobType> getTypes() {
    return EnumSet.of(BatchJobType.V2_EXECUTE_COMPOSABLE_REPORT);
  }

}
