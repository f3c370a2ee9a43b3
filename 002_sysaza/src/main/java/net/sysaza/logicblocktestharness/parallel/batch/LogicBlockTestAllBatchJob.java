/*
 * Runs a group of logic block tests as a parallel batch job in two phases. initialize passes the
 * group test definition to a LogicBlockTestHarnessGroupInitialization, together with a
 * LogicBlockTestAllBatchStepSubmitter bound to this job's context through which each test becomes
 * a step. It then stores the group header id and test count in the job parameters. finish reads
 * those two values back for the group's final update, so it relies on initialize having run first,
 * and it sets SUCCESS or FAILED on the job.
 */
package net.sysaza.logicblocktestharness.parallel.batch;

import java.time.Duration;

import net.sysaza.automation.batch.AutomationBatchError;
import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobStatus;
import net.sysaza.batch.ParallelBatchJob;
import net.sysaza.logicblocktestharness.LogicBlockTestHarnessGroup;
import net.sysaza.logicblocktestharness.LogicBlockTestHarnessGroupInitialization;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class LogicBlockTestAllBatchJob extends ParallelBatchJob {

   private final BatchJobContext job;
   private final LogicBlockTestAllBatchJobParameter params;
   private static final Duration ORPHAN_TIMEOUT = Duration.ofDays(1);

   LogicBlockTestAllBatchJob(@NonNull BatchJobContext jobContext) {
      super(jobContext);
      this.job = jobContext;
      this.params = jobContext.getParameters();
   }

   public void initialize(@NonNull NwContext nwUserContext) throws NwException {
      String nwId = job.getNwId();
      Document groupTestDefinition = params.getTestDefinition();
      final LogicBlockTestHarnessGroupInitialization initializer = new LogicBlockTestHarnessGroupInitialization();
      initializer.initializeGroupTest(new LogicBlockTestAllBatchStepSubmitter(job), nwUserContext, nwId, groupTestDefinition);
      // The header id and count go into the parameters because finish reads them from there, not
      // from the initializer.
      this.params.setHeaderId(initializer.getGroupHeaderId());
      this.params.setNumOfTest(initializer.getTestCount());
   }

   @Override
   public void finish(@NonNull NwContext nwUserContext) {
      try {
         String headerId = this.params.getHeaderId();
         Integer numOfTest = this.params.getNumOfTest();
         LogicBlockTestHarnessGroup groupTest = new LogicBlockTestHarnessGroup(nwUserContext, job.getNwId(), this.params.getTestDefinition());
         groupTest.finalUpdate(nwUserContext, headerId, numOfTest);
         job.setStatus(BatchJobStatus.SUCCESS);
      } catch (NwException ex) {
         job.setStatus(BatchJobStatus.FAILED);
         job.addError(new AutomationBatchError("Test: " + params.getSummary(nwUserContext) + ", " + "Error Details: " + ex.getMessage()));
      }
   }

   public @NonNull String getNotificationMessage(NwContext nwContext) {
      BatchJobContext jobContext = this.getJobContext();
      // For zone "east" this builds "Zone: east: Test Harness Group " and then appends a space and
      // the status label.
      String msg = "Zone: " + jobContext.getZone();
      msg = msg + ": Test Harness Group ";
      msg = msg + " " + jobContext.getStatus().getLabel();
      return msg;
   }

   public @NonNull String getNotificationDetails(@NonNull NwContext nwContext) {
      return getNotificationMessage(nwContext);
   }

   @Override
   public @NonNull Duration orphanTimeout() {
      return ORPHAN_TIMEOUT;
   }
}
