/*
 * Holds the string keys, table and field names, status labels, file and folder names and format
 * templates used by the application-testing code, plus one table-type entry and one field-type map
 * built from them. No logic runs here beyond the static initializers, so callers read the
 * constants directly. Package-private members serve only net.sysaza.automation, while the public
 * ones are also read from other packages. Every value is a case-sensitive string or a fixed
 * number, so changing a value changes what every caller matches, writes or looks up.
 */
package net.sysaza.automation;

import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * Keys, table names and other constants used by application testing.
 */
public class ApplicationTestingKeys {

	/**
	 * Members without public are visible only inside net.sysaza.automation; the public ones are
	 * the only ones other packages can reach.
	 */
	static final String APPLICATIONS = "Applications";
	static final String APPLICATION = "Application";
	static final String APPLICATION_NAME = "ApplicationName";
	static final String CONTEXT = "context";
	static final String DETAIL_APPLICATIONS = "DetailApplications";
	static final String DETAIL_APPLICATION = "DetailApplication";
	static final String SECONDARY_ENTITIES = "SecondaryEntities";
	static final String APPLICATION_TYPE = "ApplicationType";
	static final String APPLICATIONS_APP_STYLE = "ApplicationStyle";
	/**
	 * MINI_APP and COMPOSITE_APP hold display text with an embedded space, so any comparison
	 * against them must match the whole string, space and case included.
	 */
	static final String MINI_APP = "Mini App";
	static final String COMPOSITE_APP = "Composite App";
	static final String COMPOSITE_APP_STEPS = "CompositeAppSteps";
	public static final String ATTACHMENT_ID = "AttachmentId";
	static final String DESCRIPTION = "Description";
	static final String E2E_RESULTS_XML = "e2eResults.xml";
	public static final String FAILURE = "Failure";
	static final String FAILED_SYS_ERRORS = "FailedSystemErrors";
	static final String RESULT_ERRORS = "ResultErrors";
	static final String DATA_ERRORS = "DataErrors";
	static final String RESULT_DEBUG_DOC = "NWATDebugDoc";
	public static final String FILE_SIZE = "FileSize";
	/**
	 * This is a regular expression, not a literal: the leading ".*" matches any prefix, and each
	 * unescaped "." matches any single character. GENERATED_TEST_E2E_SPEC_TS2 is the literal
	 * suffix with a leading hyphen.
	 */
	static final String GENERATED_TEST_E2E_SPEC_TS = ".*GeneratedTest.e2e-spec.ts";
	public static final String GENERATED_TEST_E2E_SPEC_TS2 = "-GeneratedTest.e2e-spec.ts";
	/**
	 * Read as a formatter pattern, HH is the 24-hour hour, mm the minutes and ss the seconds, so a
	 * time of 2:05:09 in the afternoon formats as 14:05:09.
	 */
	static final String HH_MM_SS = "HH:mm:ss";
	static final String JUNIT = "junit";
	public static final String LIFECYCLE = "Lifecycle";
	static final String APP_SETTINGS = "AppSettingName";
	static final String NAVIGATE = "navigate";
	static final String IMPORT_ACTION = "importaction";
	static final String NAME = "Name";

	public static final String NWAT_TENANT_CONFIGURATION = "NWATTenatConfigurarion";
	public static final String NWAT_TENANT_CONFIG_PERSONAL = "NWATTenatConfigurarionPersonal";
	static final String NWAT_TENANT_RESERVED_BY = "TestReservedBy";
	public static final String NWAT_TEST_TENANT = "NWATTenantSearch_ServerTestSuite";
	public static final String NWAT_SUBMIT_WITH_OPTIONS_MODE = "NWATPreserveTenantDI";
	static final String NWAT_TEST_ACTION_FAILURES = "NWATTestActionFailures";
	static final String NWAT_TEST_ACTION_NAME = "NWATTestActionName";
	static final String NWAT_TEST_ACTION_NAME_LOOKUP = "NWATTestActionNameLookup";
	static final String NWAT_TEST_ACTION_NUMBER = "NWATTestActionNumber";
	static final String NWAT_TEST_ACTION_RUNTIME = "NWATTestActionRuntime";
	static final String NWAT_TEST_ACTION_SKIPPED = "NWATTestActionSkipped";
	static final String NWAT_TEST_ACTION_STATUS = "NWATTestActionStatus";
	static final String NWAT_TEST_ACTION_SUCCESSES = "NWATTestActionSuccesses";
	static final String NWAT_TEST_FLOW_HEADER = "NWATTestFlowHeader";
	static final String NWAT_TEST_FLOW_NAME = "NWATTestFlowName";
	static final String NWAT_TEST_FLOW_NAME_LOOKUP = "NWATTestFlowNameLookup";
	public static final String NWAT_TEST_SUITE_HEADER = "NWATTestSuiteHeader";
	public static final String NWAT_AUTOMATION_ENVIRONMENT = "NWATAutomationEnvironment";
	static final String NWAT_TEST_FLOW_DETAIL = "NWATTestFlowDetail";
	static final String NWAT_TEST_STEPS = "NWATTestSteps";
	static final String NWAT_TEST_SUITE_DETAIL = "NWATTestSuiteDetail";
	static final String NWAT_TEST_RESULT_LOG = "NWATTestResultLog";
	public static final String NWAT_TEST_ZONE = "NWATTestZone";
	public static final String NWAT_ENVIRONMENT_TYPE = "NWATEnvironmentType";
	public static final String NWAT_TEST_ZONE_TENANT = "NWATTestZoneTenant";
	static final String NWAT_TEST_SUITE_RUNTIME = "NWATTestSuiteRuntime";
	static final String NWAT_TEST_SUITE_DATE = "NWATTestSuiteDate";
	public static final String NWAT_TEST_RESULT_STATUS = "NWATTestResultStatus";
	static final String NWAT_TEST_RUN_NUMBER = "NWATTestRunNumber";
	static final String NWAT_TEST_SUITE_DURATION = "NWATTestSuiteDuration";
	static final String NWAT_SAVE_SUCCESS_VIDEOS = "NWATSaveVideosSuccess";
	static final String NWAT_GENERATE_APPS = "NWATGenerateApplications";
	public static final String NW_HEADER_ID = "nwHeaderId";
	public static final String NW_ID = "nwId";
	public static final String NW_NATE_DISPOSITION = "nwNateDisposition";
	public static final String NW_LAST_MODIFIED_DATE = "nwLastModifiedDate";
	public static final String TEST_ID = "NWATTestId";
	static final String TEST_NAME = "NWATTestName";
	public static final String NW_TEST_SUITE_KEY = "NWATTestSuiteName";
	public static final String NWAT_TEST_SUITE_REGRESSION_TABLE = "NWATRegressionTestSuitesTemp";
	public static final String NWAT_TEST_SUITE_DATA = "NWATTestSuiteData";

	/**
	 * The BdmType paired with the NWAT_TEST_SUITE_HEADER table; the entry below reuses this
	 * constant, so the table name and its type are each set in one place.
	 */
	public static final BdmType NWAT_TEST_SUITE_HEADER_TABLE_TYPE = BdmType.TENANTCOREADMIN;
	/**
	 * Map.entry yields an unmodifiable key-value pair, so callers cannot change the table name or
	 * its type through it.
	 */
	public static final Map.Entry<String, BdmType> NWAT_TEST_SUITE_HEADER_TABLE_ENTRY = Map.entry(NWAT_TEST_SUITE_HEADER,
			NWAT_TEST_SUITE_HEADER_TABLE_TYPE);
	/**
	 * Map.of gives an unmodifiable two-entry map and rejects duplicate or null keys while the
	 * class initializes. The second key is written as ApplicationTestingKeys.NWAT_ACTIVE_TESTS
	 * because that field is declared further down, and a simple-name forward reference in an
	 * initializer would not compile; because that field is a constant string, its value
	 * NWATTNightlyRun is already in place here rather than null.
	 */
	public static final Map<String, NwDataFieldType> NWAT_TEST_SUITE_HEADER_FIELD_TYPE_MAP = Map.of("nwTenantStripe",
			NwDataFieldType.TEXT, ApplicationTestingKeys.NWAT_ACTIVE_TESTS, NwDataFieldType.TRUEFALSE);
	static final String NWAT_CREATE_AND_PRESERVE = "Create & Preserve Tenant";
	/**
	 * Ends with a colon and a space so that appended text reads as a label, for example
	 * PROD_DOWNLOAD_CHECK + "ok" gives "Prod download check: ok".
	 */
	static final String PROD_DOWNLOAD_CHECK = "Prod download check: ";
	public static final String BATCH_TEST_RUN = "Batch Test Run";
	public static final String BATCH_TEST_PSR = "Batch Test Run Non-debug";
	public static final String TEST_SUITE_PSR = "Test suite PSR";
	public static final String SCHEMA_ID = "SchemaId";
	public static final String SCHEMA = "Schema";
	static final String SET_APPLICATION = "setapplication";
	static final String SKIPPED = "Skipped";
	/**
	 * The status labels from here to FAILED are plain text matched by exact value; FAILED_TO_RUN
	 * has spaces between its words while FAILED_TO_RUN_CATEGORY joins the same words, so the two
	 * never match each other.
	 */
	public static final String SUCCESS2 = "Success";
	static final String INITIALIZED = "Initialized";
	public static final String RUNNING = "Running";
	public static final String FAILED_TO_RUN = "Failed to Run";
	public static final String FAILED_TO_RUN_CATEGORY = "FailedToRun";
	public static final String PROCESSING = "Processing";
	public static final String COMPLETED = "Completed";
	static final String FAILED = "Failed";
	public static final String TEST_RESULTS = "test-results";
	static final String XML = "xml";
	/**
	 * Path segments used as folder or artifact names; none contains a separator, so joining them
	 * into a path needs one between each segment.
	 */
	public static final String APP_TEST_SOURCE = "nw-app-test";
	static final String PROD_JAR = "prod.jar";
	static final String TEST_JAR = "nwtest.jar";
	static final String CLIENT_SOURCE = "client-source";
	public static final String DIST = "dist";
	static final String PROD = "prod";
	static final String GENAPP = "genapp";
	public static final String E2E = "e2e";
	static final String TEST_SUITE_KEY = "TestSuiteName";
	static final String INTERNAL_SEQ = "InternalSeq";
	static final String NWAT_CONTACT = "NWATContact";
	static final String NWAT_ASSIGNED_ROLES = "NWATAssignedRoles";
	public static final String ENABLE_MULTIPLE_CURRENCY = "EnableMultipleCurrency";
	public static final String ALLOW_MULTIPLE_COMPANIES = "AllowMultipleCompanies";
	static final String NWAT_UPDATE_BASE_SETTINGS = "NWATUpdateBaseSettings";
	static final String NWAT_ACTION_GROUP = "NWATActionGroup";
	static final String NWAT_ACTION_TYPE = "NWATActionType";
	static final String NWAT_ACTION_OPTION = "NWATActionOption";
	static final String NWAT_ACTION_OPTION_DATA = "NWATActionOptionData";
	static final String NWAT_ACTION_KEY = "NWATActionKey";
	static final String NWAT_ACTION_VALUE = "NWATActionValue";
	static final String NWAT_ACTION_WORKFLOW_TABLE = "NWATActionWorkflowTable";
	static final String NWAT_ACTION_WORKFLOW_VALUE = "NWATActionWorkflowValue";
	static final String NWAT_ACTION_DISABLED = "NWATActionDisabled";
	static final String NWAT_ACTION_COMMENT = "NWATActionComment";
	public static final String NWAT_TEST_ACTION_STEPS = "NWATTestActionSteps";
	public static final String NWAT_TEST_ACTIONS_HEADER = "NWATTestActionsHeader";
	static final String RECORDED_USER_INTERACTION = "RecordedUserInteraction";
	static final String SYSTEM_GROUP = "SystemGroup";
	static final String PRODUCT_MODULE = "ProductModule";
	static final String TEST_AREA = "TestArea";
	static final String SUMMARY = "Summary";
	static final String UNDEFINED = "undefined";
	static final String TABLE_ACTIVE_JOB_METRICS = "ActiveJobMetrics";
	public static final String JOB_NUMBER = "NWATTestBatchRunNumber";
	static final String START_TIME = "BatchRunStartTime";
	static final String END_TIME = "BatchRunEndTime";
	static final String TOTAL_TEST_SUITES = "NWATTotalNumberTestSuites";
	static final String TOTAL_RUN = "NWATTotalTestSuitesRun";
	static final String TOTAL_SUCCESSFUL = "NWATTestSuitesSuccessful";
	static final String TOTAL_FAILED = "NWATTestSuitesFailed";
	static final String TOTAL_FAILED_TO_RUN = "NWATTestSuitesFailedToRun";
	public static final String BATCH_JOB_STATUS = "BatchJobProgress";
	static final String TEST_FLOW_COUNT = "NWATTestFlowCount";
	static final String TEST_ACTION_COUNT = "NWATTestActionCount";
	static final String TEST_STEPS_COUNT = "NWATTestStepsCount";
	static final String SET_STEPS_COUNT = "SetStepsCount";
	static final String NAVIGATE_STEPS_COUNT = "NavigateStepsCount";
	static final String VALIDATE_STEPS_COUNT = "ValidateStepsCount";
	public static final String NWAT_TEST_DESIGN_NAME = "NWATTestDesignName";
	public static final String NWAT_ACTIVE_TESTS = "NWATTNightlyRun";
	static final String NWAT_TEST_SUITE = "NWATTestSuite";
	static final String NWAT_TEST_DESIGN_CASES = "NWATTestDesignCases";
	public static final String BATCH_TEST_NAME = "BatchTestName";
	public static final String CUSTOM_FILTER_BATCH_RUN = "Custom Filter Batch Run";
	static final String NWAT_TEST_DESIGNS_HEADER = "NWATTestDesignsHeader";
	public static final String NWAT_TEST_FAILURE_CATEGORY = "NWATTestFailureCategory";
	/**
	 * The failure-category codes are stored as strings rather than ints, so they must be compared
	 * with equals against string data, not numerically.
	 */
	static final String FAILURE_CATEGORY_NO_ERROR = "-1";
	static final String FAILURE_UNCATEGORIZED = "64";
	static final String FAILURE_VALIDATION = "38";
	public static final String RERUN = "Rerun";
	static final String NWAT_RESULT_STATUS_HISTORY = "NWATResultStatusHistory";
	static final String NWAT_RERUN_STATS = "NWATRerunStats";
	static final String COMPARE_TO_ZONE = "NWATCompareToZone";
	static final String COMPARE_TO_JOB_NUMBER = "NWATCompareToBatchRunNumber";
	static final String NWAT_BASE_ZONE = "NWATBaseZone";
	static final String NWAT_COMPARE_RUN_FAILURES = "NWATCompareRunFailures";
	static final String BATCH_COMPARE_RUN = "Batch Compare Run";
	static final String NWAT_SOURCE_ZONE = "NWATSourceZone";
	static final String NWAT_COMPARISON_RUN_NUMBER = "NWATComparisonRunNumber";
	static final String NWAT_COMPARE_SUITE_NAME = "NWATCompareTestSuiteName";
	static final String NWAT_BASE_SOURCE_TENANT = "NWATBaseSourceTenant";
	public static final String NWAT_REPORT_TEST_NAME_LOOKUP = "NWATRTestNameLookup";
	public static final String NWAT_GROUP_ROLE_NAME = "NWATGroupRoleName";
	public static final String NWAT_FLOW_GROUP_ROLE_NAME = "NWATFlowGroupRoleName";
	static final String NWAT_IS_DEFAULT_USER = "NWAT_IS_DEFAULT_USER";
	static final String DEFAULT_USER = "DefaultUser";
	static final String EXPANDED_TEST_STEPS = "ExpandedTestSteps";
	public static final String NWAT_TEST_ACTION_NAME_HD = "NWATTestActionNameHD";
	/**
	 * The only int constant here; any code using it receives the number 50 directly.
	 */
	static final int NWAT_TEST_STEP_NUMBER_INTERVAL = 50;
	static final String NWAT_TEST_DESIGN_SUITES_LB = "NWATTestDesignSuitesLB";
	static final String NWAT_TEST_DESIGN_HEADER = "NWATTestDesignHeader";
	static final String NWAT_TEST_RESULTS_HEADER = "NWATTestResultsHeader";
	static final String NWAT_TEST_RESULTS_DETAIL = "NWATTestResultsDetail";
	static final String DATA_ITEM_VALUE = "dataItemValue";
	static final String DATA_ITEM_TEST_VALUE = "dataItemTestValue";
	/**
	 * SCREENSHOTS_FOLDER and SCREENSHOTS both hold screenshots, and VIDEO_FOLDER and VIDEOS_FOLDER
	 * both hold videos; they are separate constants, so editing one leaves the other unchanged and
	 * code using the two would then name different folders.
	 */
	static final String LOG_FILE_FOLDER = "fullLog";
	static final String SCREENSHOTS_FOLDER = "screenshots";
	static final String VIDEO_FOLDER = "videos";
	static final String BROWSER_LOG_FOLDER = "browserLog";
	static final String NETWORK_LOG_FOLDER = "networkLogs";
	public static final String TEST_LOG_FILE = "fullLog.txt";
	static final String NETWORK_LOG_FILE = "NetworkLog.txt";
	static final String NETWORK_LOG_FILE_ZIP = "networkLogsHarFiles.zip";
	static final String BROWSER_LOG_FILE = "BrowserConsoleLog.txt";
	static final String PAC_FILE = "proxyWs.pac";
	static final String E2E_TEST_HTML = "e2e-test-html";
	static final String SCREENSHOTS = "screenshots";
	static final String REPORT_XML = "report.xml";
	static final String REPORT_HTML = "report.html";
	static final String VIDEOS_FOLDER = "videos";
	/**
	 * A Unix-style search path of colon-separated directories searched in the order given, so
	 * /usr/local/bin wins over /usr/bin when both hold a program of the same name; the PATH
	 * constant below is the matching environment variable name.
	 */
	public static final String PATH_BLD_ENV = "/usr/local/bin:/usr/bin:/bin:/usr/sbin:/sbin";
	/**
	 * A system-property key, not a separator itself: System.getProperty with this key returns the
	 * platform line separator, such as \n on Unix-like systems.
	 */
	public static final String LINE_SEPERATOR = "line.separator";
	public static final String PATH = "PATH";
	public static final String NW_APP_TEST_DRIVER = "nw-app-test-driver";
	static final String SKIP = "__skip__";
	static final String RESULT_ENVIRONMENT_NAME = "NWATResultEnvironmentName";
	static final String MESSAGE_PORT = "MESSAGE_PORT";
	/**
	 * A String.format template with six %s slots filled in order: test name, total, successes,
	 * failures, skipped count and personal tenant; the arguments Login, 10, 8, 1, 1, t1 give three
	 * lines beginning "Test: Login". Passing fewer than six arguments makes format throw
	 * MissingFormatArgumentException.
	 */
	static final String RESULTS = "Test: %s\nTotal: %s Successes: %s Failures: %s Skipped: %s\nPersonal Tenant: %s";
	/**
	 * Extensions are written without a leading dot, so a match against a file name must add the
	 * dot or compare only the text after the last dot.
	 */
	static final String[] COPY_EXT = new String[] { "js", "html", "txt", "json" };

	/**
	 * Private and empty, so the class cannot be instantiated from outside and serves only as a
	 * holder of constants.
	 */
	private ApplicationTestingKeys() {
	}

}
