/*
 * Registers the serial test job with the batch framework: it claims only V2_TEST_SERIAL, names
 * TestSerialJobParameters, TestSerialJobResults and TestSerialJobError as the parameter, results
 * and error classes, and builds a new TestSerialBatchJob for each job context.
 */
package net.sysaza.test.batch;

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

public class TestSerialBatchJobFactory implements BatchJobFactory {

  public @NonNull Set<BatchJobType> getTypes() {
    return EnumSet.of(BatchJobType.V2_TEST_SERIAL);
  }

  @Override
  public @NonNull Class<? extends BatchJobParameters> getParametersClass() {
    return TestSerialJobParameters.class;
  }

  public Class<? extends BatchJobResults> getResultsClass() {
    return TestSerialJobResults.class;
  }

  public Class<? extends BatchJobError> getErrorClass() {
    return TestSerialJobError.class;
  }

  public @NonNull BatchJob getJobInstance(@NonNull BatchJobContext jobContext) {
    return new TestSerialBatchJob(jobContext);
  }
}
