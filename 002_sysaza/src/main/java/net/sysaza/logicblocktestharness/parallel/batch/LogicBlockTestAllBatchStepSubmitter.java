/*
 * Adds each test of a group to the owning job as its own parallel step. Every submit call wraps
 * the test definition, group session id, header id and header record in a step parameter and adds
 * one LOGIC_BLOCK_TEST_PARALLEL step, so n calls yield n steps.
 */
package net.sysaza.logicblocktestharness.parallel.batch;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchStepType;
import net.sysaza.logicblocktestharness.LogicBlockTestHarnessGroupSubmitter;
import net.sysaza.nwcontext.NwContext;

import org.bson.Document;

public class LogicBlockTestAllBatchStepSubmitter implements LogicBlockTestHarnessGroupSubmitter {

   private final BatchJobContext job;

   public LogicBlockTestAllBatchStepSubmitter(BatchJobContext jobContext) {
      this.job = jobContext;
   }

   public void submit(NwContext nwCtx, Document testHarnessDefinition, String groupSessionId, String groupHeaderId, Document groupHeaderRecord) {
      final LogicBlockTestAllBatchStepParameter stepParameter = new LogicBlockTestAllBatchStepParameter(
            testHarnessDefinition,
            groupSessionId,
            groupHeaderId,
            groupHeaderRecord);
      job.addStep(BatchStepType.LOGIC_BLOCK_TEST_PARALLEL, stepParameter);
   }
}
