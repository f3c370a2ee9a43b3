/*
 * Plugs the parallel test step into the batch framework: it claims only the TEST_PARALLEL step
 * type, names TestParallelStepParameters and TestParallelJobError as the parameter and error
 * classes, and builds a new TestParallelBatchStep for every context it is given.
 */
package net.sysaza.test.batch;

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

public class TestParallelBatchStepFactory implements BatchStepFactory {

  public @NonNull Set<BatchStepType> getTypes() {
    return EnumSet.of(BatchStepType.TEST_PARALLEL);
  }

  public Class<? extends BatchStepParameters> getParametersClass() {
    return TestParallelStepParameters.class;
  }

  public @Nullable Class<? extends BatchJobError> getErrorClass() {
    return TestParallelJobError.class;
  }

  public @NonNull BatchStep getStepInstance(@NonNull BatchStepContext stepContext) {
    return new TestParallelBatchStep(stepContext);
  }
}
