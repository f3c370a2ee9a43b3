package net.sysaza.automation;

/**
 * Capture details such as duration and status of a test run, and
 * provide formatting for this data.
 */
public class AutomationTestDefinition {

  /*
  ===================================================================
    INSTANCE VARIABLES
   ===================================================================
   */
  // The name of the test flow.
  private String testFlow = "";
  /**
   * The name of the test action within the flow.
   */
  private String testAction = "";
  // The runtime of the test in seconds.
  private double runtime = 0.0;
  // The initial state of each test is passed.
  private Passed status = Passed.PASSED;
  // Contains the test log, truncated to 3000 characters
  private String log = "";
  // a code to categorize the failure; note that it is stored as a string
  private String failureCategory = ApplicationTestingKeys.FAILURE_UNCATEGORIZED;

  /*
  ===================================================================
    SETTERS AND GETTERS
   ===================================================================
   */

  public void setTestFlowName(final String testFlow) {
    this.testFlow = testFlow;
  }

  public void setTestActionName(final String testAction) {
    this.testAction = testAction;
  }

  public void setRuntime(final double runtime) {
    this.runtime = runtime;
  }

  public void setStatus(final Passed status) {
    this.status = status;
  }

  /**
   * The stored log is capped at 3000 characters; a null log throws NullPointerException inside
   * truncateLog.
   */
  public void setLog(final String log) {
    this.log = truncateLog(log);
  }

  public void setFailureCategory(final String failureCategory) {
    this.failureCategory = failureCategory;
  }

  public String getTestFlowName() {
    return testFlow;
  }

  public String getTestActionName() {
    return testAction;
  }

  public double getRuntime() {
    return runtime;
  }

  public Passed getStatus() {
    return status;
  }

  public String getLog() {
    return log;
  }

  public String getFailureCategory() {
    return failureCategory;
  }

  /*
  ===================================================================
    UTILITY METHODS
   ===================================================================
   */

  /**
   * Return the test run details as a string, for the purpose of
   * logging.
   *
   * @return The test run details.
   */
  @Override
  public String toString() {
    // Status is printed through its own toString. The log is already capped, so this string stays
    // bounded apart from the two names.
    return "The test named \"" + testAction +
        "\" in test flow \"" + testFlow + "\" took " +
        this.runtime + " seconds, and it " +
        this.status + ".\nThe log is as follows: " +
        this.log;
  }

  /*
  ===================================================================
    CLASS METHODS
   ===================================================================
   */

  /**
   * Return at most the first 3000 characters of the input string.
   *
   * @param resultLog A test log.
   * @return A substring of the input string with maximum length.
   */
  private static String truncateLog(final String resultLog)
  {
    // Example: a 3500-character log keeps indices 0 to 2999. A log of exactly 3000 characters, or
    // an empty one, is returned unchanged.
    return (resultLog.length() > 3000) ? resultLog.substring(0, 3000) :  resultLog;
  }
}
