/*
 * Registers the parallel logic block test job with the batch framework. For the
 * V2_LOGIC_BLOCK_TEST_PARALLEL type it names the parameter class the job context reads, the job
 * class to create, the results class and the error class.
 */
package net.sysaza.logicblocktestharness.parallel.batch;

import java.util.EnumSet;
import java.util.Set;

import net.sysaza.automation.batch.AutomationBatchError;
import net.sysaza.batch.BatchJob;
import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobError;
import net.sysaza.batch.BatchJobFactory;
import net.sysaza.batch.BatchJobParameters;
import net.sysaza.batch.BatchJobResults;
import net.sysaza.batch.BatchJobType;
import net.sysaza.logicblocktestharness.batch.AutomatedTestJobResults;

import org.checkerframework.checker.nullness.qual.NonNull;

public class LogicBlockTestAllBatchJobFactory implements BatchJobFactory {

   @Override
   public @NonNull Class<? extends BatchJobParameters> getParametersClass() {
      return LogicBlockTestAllBatchJobParameter.class;
   }

   /**
    * Builds a new job over the given context on each call; the job reads its
    * LogicBlockTestAllBatchJobParameter from that context.
    */
   public @NonNull BatchJob getJobInstance(@NonNull BatchJobContext jobContext) {
      return new LogicBlockTestAllBatchJob(jobContext);
   }

   public @NonNull Class<? extends BatchJobResults> getResultsClass() {
      return AutomatedTestJobResults.class;
   }

   public Set<BatchJobType> getTypes() {
      return EnumSet.of(BatchJobType.V2_LOGIC_BLOCK_TEST_PARALLEL);
   }

   /**
    * The job adds AutomationBatchError entries when a test fails to run.
    */
   @Override
   public Class<? extends BatchJobError> getErrorClass() {
      return AutomationBatchError.class;
   }
}
