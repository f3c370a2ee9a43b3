/*
 * Tags the incoming record as a debug-flow test, submits it through the shared test execution
 * action and returns the submission result as the output record. After submitting, it compares the
 * zone configured for the requested automation environment with the zone of the current context.
 * When both are set and differ, a translated warning is attached to the output next to the result
 * rather than stopping the run.
 */
package net.sysaza.logicblocktestharness.logicblocks;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.automation.AutomationEnvironment;
import net.sysaza.automation.NwSysAutomationException;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.logicblocktestharness.LogicBlockTestExecAction;
import net.sysaza.logicblocktestharness.LogicBlockTestType;
import net.sysaza.utilities.ErrorType;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.TranslatedFormattedErrorMessage;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NWATLBDebugTestLauncher extends LogicBlockBase {
  @Override
  public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {
    Document inDoc = logicBlockInput.getInputRecordData();
    // The test type is written into the input record itself before submission, so submitTest sees
    // DEBUG_FLOW; any value already under that key is replaced.
    inDoc.put("NWATLBTestType",
        LogicBlockTestType.DEBUG_FLOW.name());

    final Document result = LogicBlockTestExecAction.submitTest(getNwContext(), inDoc);

    final LogicBlockOutputDefault.Builder builder = new LogicBlockOutputDefault.Builder()
        .setOutputRecordData(result);

    // The zone check runs only after the test has been submitted, so a mismatch never blocks
    // submission; it only adds one warning message to the output.
    final FormattedErrorMessage message = checkDebugEnvironment(inDoc);
    if (message != null) {
      final List<FormattedErrorMessage> messages = new ArrayList<>();
      messages.add(message);

      builder.setErrorMessages(messages);
    }

    return builder.build();
  }

  /**
   * Returns null when either zone is null or empty, or when they match; for example, current zone
   * "A" and base zone "B" yield a warning whose message gets the current zone first and the base
   * zone second.
   */
  private @Nullable FormattedErrorMessage checkDebugEnvironment(Document testHarness)
      throws NwException {
    final String environment = testHarness.getString("NWATEnvironmentType");
    final AutomationEnvironment autoEnv = new AutomationEnvironment(getNwContext(), environment);

    final String baseZone = autoEnv.getBaseZone();
    final String currentZone = getNwContext().getZone();

    if (StringUtils.isNotEmpty(baseZone) && StringUtils.isNotEmpty(currentZone)
        && !StringUtils.equals(currentZone, baseZone)) {
      return new TranslatedFormattedErrorMessage(ErrorType.WARNING.toString(),
          NwSysAutomationException.ErrorCode.DEBUG_ZONE_MISMATCH_WARNING,
          NwSysAutomationException.ErrorCode.DEBUG_ZONE_MISMATCH_WARNING.getErrorMessage(
              getNwContext().getLocale(), currentZone, baseZone),
          null);
    }

    return null;
  }
}
