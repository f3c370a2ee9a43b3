/*
 * Submits the incoming record as a standard flow test through the shared test execution action and
 * returns that action's result document unchanged as the output record, with no error messages
 * attached.
 */
package net.sysaza.logicblocktestharness.logicblocks;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.logicblocktestharness.LogicBlockTestExecAction;
import net.sysaza.logicblocktestharness.LogicBlockTestType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class NWATLBSubmitTestLauncher extends LogicBlockBase {
  @Override
  public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {
    Document inDoc = logicBlockInput.getInputRecordData();
    // Overwrites any test type already in the input so the submission always runs as FLOW, unlike
    // the debug launcher, which sets DEBUG_FLOW.
    inDoc.put("NWATLBTestType", LogicBlockTestType.FLOW.name());

    final Document result = LogicBlockTestExecAction.submitTest(getNwContext(), inDoc);
    return new LogicBlockOutputDefault.Builder().setOutputRecordData(result).build();
  }
}
