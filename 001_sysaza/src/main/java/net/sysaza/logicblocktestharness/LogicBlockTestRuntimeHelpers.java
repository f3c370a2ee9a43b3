package net.sysaza.logicblocktestharness;

import java.util.List;
import java.util.Objects;

import net.sysaza.automation.NwSysAutomationException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.MessageSource;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/*
 * Utility Functions For LogicBlockTestRuns
 */
public class LogicBlockTestRuntimeHelpers {
  //
  //	assert action functions
  //
  /*
   * AssertAction records the result of an assertion in the test run.
   *
   * The values included in the assert expression are stored with the result.
   *
   * Parameters:
   * nwContext - client context
   * runId - id of the test run
   * assertionResult - true for an assertion success, false for failure
   * actionNumber - the number associated with the action
   * assertionValues - the values included in the assertion
   * expression - the assert expression
   */
  public static void assertAction(
      @NonNull NwContext nwContext,
      @NonNull String runId,
      @NonNull boolean assertionResult,
      @NonNull int actionNumber,
      @NonNull List<Document> assertionValues,
      @NonNull String expression)
      throws NwException {
    // Arguments are checked before the run is looked up, so a bad call records nothing. A null
    // context or value list throws NullPointerException; an empty runId or expression throws
    // NwSysAutomationException with FIELD_MISSING_OR_EMPTY.
    errorIfValueIsNull("nwContext", nwContext);
    errorIfStringIsEmpty("runId", runId);
    errorIfValueIsNull("assertionResult", assertionResult);
    errorIfValueIsNull("ActionNumber", actionNumber);
    errorIfValueIsNull("AssertionValues", assertionValues);
    errorIfStringIsEmpty("Expression", expression);

    // The action number, expression and values are bundled into one document, so the run stores
    // them as a single record beside the pass/fail flag.
    Document assertionValueContainer = new Document();
    assertionValueContainer.put("ActionNumber", actionNumber);
    assertionValueContainer.put("Expression", expression);
    assertionValueContainer.put("AssertionValues", assertionValues);

    // get the run by id.
    LogicBlockTestRun run = LogicBlockTestRun.getRun(runId);

    // add or update the results
    run.addAssertRecordResult(assertionResult, assertionValueContainer);
  }

  /*
   * assertMessagesContains records the result of a message assertion in the test run.
   *
   * Parameters:
   * nwContext - client context
   * runId - id of the test run
   * assertionResult - true for an assertion success, false for failure
   * actionNumber - the number associated with the action
   * numMessages - the number of messages
   * expression - the assert expression
   * closestMatch - the closest matching messages
   */
  public static void assertMessagesContains(
      @NonNull NwContext nwContext,
      @NonNull String runId,
      @NonNull boolean assertionResult,
      @NonNull int actionNumber,
      @NonNull int numMessages,
      @NonNull String expression,
      List<Document> closestMatch)
      throws NwException {
    errorIfValueIsNull("nwContext", nwContext);
    errorIfStringIsEmpty("runId", runId);
    errorIfValueIsNull("assertionResult", assertionResult);
    errorIfValueIsNull("numMessages", numMessages);
    errorIfStringIsEmpty("Expression", expression);

    // closestMatch is not checked and may be null. It is stored as given under ClosestMatch.
    Document assertMessageContainer = new Document();
    assertMessageContainer.put("ActionNumber", actionNumber);
    assertMessageContainer.put("Expression", expression);
    assertMessageContainer.put("MessageCount", numMessages);
    assertMessageContainer.put("ClosestMatch", closestMatch);

    // get the run object by id
    LogicBlockTestRun run = LogicBlockTestRun.getRun(runId);

    // add or update the results
    run.addAssertMessageResult(assertionResult, assertMessageContainer);
  }

  /**
   * Coverage collection never throws to the caller. An unknown run id is logged and the action is
   * simply not recorded.
   */
  public static void markActionForCoverage(
      String runId, String logicBlockName, String lifecycle, int actionNumber) {
    try {
      LogicBlockTestRun run = LogicBlockTestRun.getRun(runId);
      run.addActionCoverage(logicBlockName, lifecycle, actionNumber);
    } catch (NwSysAutomationException autoEx) {
      NwServerLogger.error("Invalid test run for action coverage collection", autoEx);
    }
  }

  /**
   * Unlike coverage marking, an unknown run id is not caught here and reaches the caller.
   */
  public static void setLogicBlockCallFailed(String runId) throws NwSysAutomationException {
    LogicBlockTestRun run = LogicBlockTestRun.getRun(runId);
    run.setLogicBlockCallFailed();
  }

  /**
   * For SYSTEM_EXCEPTION messages this and isLogicBlockGlobalException are exact opposites, split
   * on the text "GLOBAL" in any case. Messages from any other source match neither.
   */
  public static boolean isRealSystemException(FormattedErrorMessage message) {
    return message.getMessageSource() == MessageSource.SYSTEM_EXCEPTION
        && !message.getErrorMessage().equalsIgnoreCase("GLOBAL");
  }

  public static boolean isLogicBlockGlobalException(FormattedErrorMessage message) {
    return message.getMessageSource() == MessageSource.SYSTEM_EXCEPTION
        && message.getErrorMessage().equalsIgnoreCase("GLOBAL");
  }

  private static void errorIfValueIsNull(@NonNull String valueName, @NonNull Object value) {
    // A missing value surfaces as an unchecked NullPointerException with the field name in its
    // message, not as an NwException.
    Objects.requireNonNull(value, "Internal Logic Block Server Error. " + valueName + " is missing.");
  }

  /**
   * Null and "" both count as empty. A whitespace-only string passes.
   */
  private static void errorIfStringIsEmpty(String fieldName, String value) throws NwException {
    if (StringUtils.isEmpty(value)) {
      throw new NwSysAutomationException(
          NwSysAutomationException.ErrorCode.FIELD_MISSING_OR_EMPTY, fieldName);
    }
  }

  private LogicBlockTestRuntimeHelpers() {}
}
