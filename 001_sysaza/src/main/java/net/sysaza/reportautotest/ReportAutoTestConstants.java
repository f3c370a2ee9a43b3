/*
 * Holds the table names, record field keys, attachment names and progress and notification texts
 * shared by the report auto-test code; the private constructor prevents instances.
 */
package net.sysaza.reportautotest;

/**
 * Constants for Report Auto Test.
 */
public class ReportAutoTestConstants {

  /**
   * The test definition table is where golden and silver report attachments are stored;
   * attachments are copied into it from the report executions table.
   */
  public static final String TABLE = "NWATRReportTest";
  public static final String RESULTS_TABLE = "NWATRTestResults";
  public static final String REPORT_EXECUTIONS_TABLE = "ReportExecutions";
  public static final String INPUTS_SUBTABLE = "NWATRInputs";

  public static final String TEST_ID = "NWATTestId";
  public static final String REPORT_TEST_NAME = "NWATRTestName";
  public static final String REPORT_NAME_LOOKUP = "NWATRReportNameLookup";
  public static final String SETUP_COMPLETE = "NWATRSetupComplete";
  public static final String SILVER_REPORT_AVAILABLE = "NWATRSilverReportAvailable";
  public static final String AUTOMATION_ENV = "NWATEnvironmentType";
  public static final String VALIDATION_OPTIONS = "NWATRValidationOptions";
  public static final String ACTIVE_TEST = "NWATTNightlyRun";

  public static final String CHAMELEON_VALUE = "dataItemValue";

  /**
   * Golden and silver are attachment base names compared without the extension; GOLDEN_FILE_NAME
   * joins golden and the extension into "golden.nwjson", the exact name the attachment check looks
   * for.
   */
  public static final String GOLDEN_REPORT_EXT = "nwjson";
  public static final String GOLDEN_NAME = "golden";
  public static final String SILVER_NAME = "silver";
  public static final String GOLDEN_FILE_NAME = GOLDEN_NAME + "." + GOLDEN_REPORT_EXT;

  public static final String REPORT_INPUT_NAME = "NWATRInputName";
  public static final String REPORT_INPUT_VALUE = "NWATRInputValue";

  /**
   * Progress texts are reported while a task runs, for example "Generating Report" at the start of
   * golden generation.
   */
  public static final String PROGRESS_CLEANUP = "Cleaning up";
  public static final String PROGRESS_GENERATING = "Generating Report";
  public static final String PROGRESS_RUNNING_REPORT = "Running Report";

  /**
   * Notification texts for a golden job; on failure, the failed text is also appended to the test
   * name after a space.
   */
  public static final String GOLDEN_FILE_JOB_SUCCEED = "Golden File Generation Succeeded";
  public static final String GOLDEN_FILE_JOB_FAILED = "Golden File Generation Failed";

  private ReportAutoTestConstants() {
  }
}
