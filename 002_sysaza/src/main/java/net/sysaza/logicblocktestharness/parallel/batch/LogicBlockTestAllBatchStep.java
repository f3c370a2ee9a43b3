/*
 * Runs one logic block test as a step of the parallel group job and adds its outcome to the
 * group's results. The harness gets a fresh UUID and the step's own test definition. The group
 * object is built from the id and group detail that the submitter put into the step parameters.
 * After the test runs, its result header and pass flag go to the group under the shared header id.
 */
package net.sysaza.logicblocktestharness.parallel.batch;

import net.sysaza.automation.batch.AutomationBatchError;
import net.sysaza.batch.AbstractBatchStep;
import net.sysaza.batch.BatchJobStatus;
import net.sysaza.batch.BatchStepContext;
import net.sysaza.logicblocktestharness.LogicBlockTestHarness;
import net.sysaza.logicblocktestharness.LogicBlockTestHarnessGroup;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class LogicBlockTestAllBatchStep extends AbstractBatchStep {

   private final LogicBlockTestAllBatchStepParameter params;
   private final BatchStepContext batchStep;

   LogicBlockTestAllBatchStep(@NonNull BatchStepContext stepContext) {
      super(stepContext);
      this.batchStep = stepContext;
      this.params = stepContext.getParameters();
   }

   public void execute(@NonNull NwContext nwUserContext) {
      try {
         LogicBlockTestHarness lbTestHarness = new LogicBlockTestHarness(nwUserContext, DataUtils.getUUID(), params.getTestDefinition());
         LogicBlockTestHarnessGroup groupTest = new LogicBlockTestHarnessGroup(nwUserContext, params.getJobId(), params.getGroupDetail());
         lbTestHarness.executeTest();
         Document testHarnessResultHeader = lbTestHarness.getResultHeader();
         boolean passed = lbTestHarness.getStats().passed();
         String headerId = params.getHeaderId();
         groupTest.processTestHarness(passed, nwUserContext, testHarnessResultHeader, headerId);
         // The step is marked SUCCESS whether or not the test passed; FAILED is set only when an
         // NwException is thrown.
         batchStep.setStatus(BatchJobStatus.SUCCESS);
      } catch (NwException ex) {
         batchStep.setStatus(BatchJobStatus.FAILED);
         Document testDoc = params.getTestDefinition();
         // The failing test is named by the NWATLBTestName field of its definition.
         batchStep.setError(new AutomationBatchError("Job: " + params.getSummary() + ", " + "Test Failed: " + testDoc.getString("NWATLBTestName") + ", Error Details: " + ex.getMessage()));
      }
   }
}
