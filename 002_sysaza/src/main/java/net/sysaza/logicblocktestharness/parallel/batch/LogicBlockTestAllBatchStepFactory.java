/*
 * Registers the parallel logic block test step with the batch framework, tying the
 * LOGIC_BLOCK_TEST_PARALLEL step type to its parameter class, its step class and its error class.
 */
package net.sysaza.logicblocktestharness.parallel.batch;

import java.util.EnumSet;
import java.util.Set;

import net.sysaza.automation.batch.AutomationBatchError;
import net.sysaza.batch.BatchJobError;
import net.sysaza.batch.BatchStep;
import net.sysaza.batch.BatchStepContext;
import net.sysaza.batch.BatchStepFactory;
import net.sysaza.batch.BatchStepParameters;
import net.sysaza.batch.BatchStepType;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class LogicBlockTestAllBatchStepFactory implements BatchStepFactory {

   public @NonNull Set<BatchStepType> getTypes() {
      return EnumSet.of(BatchStepType.LOGIC_BLOCK_TEST_PARALLEL);
   }

   public Class<? extends BatchStepParameters> getParametersClass() {
      return LogicBlockTestAllBatchStepParameter.class;
   }

   public @NonNull BatchStep getStepInstance(@NonNull BatchStepContext stepContext) {
      return new LogicBlockTestAllBatchStep(stepContext);
   }

   /**
    * Although marked nullable, this always returns AutomationBatchError, the type
    * LogicBlockTestAllBatchStep sets on failure.
    */
   public @Nullable Class<? extends BatchJobError> getErrorClass() {
      return AutomationBatchError.class;
   }
}
