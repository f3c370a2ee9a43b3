/*
 * Holds the shared string keys for the logic block test harness: table names, status codes, and
 * field names read from or written to BSON Documents, plus a field-type map and pairs of table
 * names with BdmType values. Members marked protected are reachable only from this package,
 * because the private constructor stops any class elsewhere from extending this one. Public
 * members can be read from any package. Changing a value changes what every user of that constant
 * reads or writes.
 */
package net.sysaza.logicblocktestharness;

import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.utilities.data.NwDataFieldType;

public class LogicBlockTestConstants {
    /**
     * Short label for the harness; the formatter's log messages write the "LBTH:" tag as literal
     * text rather than using this constant.
     */
    public static final String LBTH = "LogicBlockTestHarness";

    // Tables
    public static final String TABLE = "TableSchema";
    /**
     * Table names used when storing test definitions, group definitions, results and coverage;
     * editing one redirects every reader and writer of that table at once.
     */
    public static final String TABLE_LOGIC_BLOCKS = "LogicBlocks";
    public static final String TABLE_HARNESS_DETAIL = "NWATLBHarnessDetail";
    public static final String TABLE_HARNESS_HEADER = "NWATLBHarnessHeader";
    public static final String TABLE_HARNESS_GROUP_DETAIL = "NWATLBHarnessDetailGroup";
    public static final String TABLE_HARNESS_GROUP_HEADER = "NWATLBHarnessHeaderGroup";
    public static final String TABLE_RESULT_HEADER_DETAIL = "NWATLBResults";
    public static final String TABLE_RESULT_DETAIL = "NWATLBResultsRun";
    public static final String TABLE_GROUP_RESULT_HEADER_DETAIL = "NWATLBGroupResults";
    public static final String TABLE_GROUP_RESULT_HEADER = "NWATLBGroupResultsHeader";
    public static final String TABLE_GROUP_RESULT_DETAIL = "NWATLBGroupResultsRun";
    public static final String TABLE_COVERAGE = "NWATLBActionCoverage";
    public static final String TABLE_CONTRIBUTING_TESTS = "NWATLBContributingTests";

    // Global NEXT Statuses
    public static final String STATUS_PASSED = "PASSED";
    public static final String STATUS_FAILED = "FAILED";
    protected static final String STATUS_SYS_ERRORS = "SYSTEMERRORS";
    protected static final String STATUS_INCOMP = "INCOMPLETE";

    // LBTH Statues
    protected static final String STATUS_INCOMP_INIT = "INCOMPLETE";
    /**
     * Each of these three begins with the text of STATUS_INCOMP_INIT, which itself equals
     * STATUS_INCOMP, so a prefix test on "INCOMPLETE" matches all four incomplete states.
     */
    protected static final String STATUS_INCOMP_GEN = "INCOMPLETEGENERATING";
    protected static final String STATUS_INCOMP_RUN = "INCOMPLETERUNNING";
    protected static final String STATUS_INCOMP_CLEAN = "INCOMPLETECLEANUP";
    protected static final String STATUS_TERMINATED = "TERMINATED";

    // BDM Fields
    protected static final String VALIDATION_CODE = "Validation";
    protected static final String MESSAGE_SUCCESS = "Success";
    protected static final String TYPE_FLOW = "FLOW";
    protected static final String TYPE_SINGLE = "SINGLE";
    protected static final String TYPE_VALIDATION = "VALIDATION";

    // HPD Fields
    protected static final String RUN_ID = "NWATLBRunId";
    protected static final String COVERAGE_RUN_ID = "logicBlockTestRunId";
    /**
     * Key read from the request Document by
     * LogicBlockTestExecAction.deleteActionCoverageByTestName to choose which test's coverage data
     * is removed.
     */
    public static final String TEST_NAME = "NWATLBTestName";
    /**
     * NW_LBTH_GROUP and LBTH_GROUP differ only by the "NWAT" prefix, so they are distinct keys and
     * not interchangeable.
     */
    public static final String NW_LBTH_GROUP = "NWATLogicBlockTestGroupName";
    protected static final String LBTH_GROUP = "LogicBlockTestGroupName";
    protected static final String NW_LBTH_NAME = "NWATLBTestHarnessName";
    public static final String TEST_TYPE = "NWATLBTestType";
    public static final String PRIMARY_LB = "NWATLBPrimaryLB";
    protected static final String RUN_LB = "NWATLBRunLBName";
    public static final String ENV_NAME = "NWATEnvironmentType";
    protected static final String DIRECTORY_USER = "NWATLBDirectoryLinkUser";
    protected static final String ASSIGNED_ROLES = "NWATAssignedRoles";
    protected static final String REPLACE_ROLES = "NWATReplaceRoles";
    protected static final String GENERATE_LBS = "NWATLBGenLogicBlocks";
    protected static final String FAST_FAIL = "NWATLBFastFail";
    protected static final String USE_NATE = "NWATLBUseNate";
    protected static final String CONTAINER_OPTION = "NWATLBCommitContainer";
    protected static final String DEBUG_RUN = "NWATLBDebugRun";
    public static final String AUTOMATION_LIFECYCLE = "NWATLifecycle";
    public static final String SYSTEM_GROUP = "SystemGroup";
    public static final String PRODUCT_MODULE = "ProductModule";
    public static final String TEST_AREA = "TestArea";


    // Result Fields
    public static final String RESULT_TIME_TOTAL = "NWATLBResultTimeTotal";
    public static final String RESULT_TIME_START = "NWATLBResultTimeStart";
    public static final String RESULT_TIME_END = "NWATLBResultTimeEnd";
    public static final String RESULT_RUN_TIME_TOTAL = "NWATLBResultRunTimeTotal";
    public static final String RESULT_RUN_TIME_START = "NWATLBResultRunTimeStart";
    public static final String RESULT_RUN_TIME_END = "NWATLBResultRunTimeEnd";
    public static final String RESULT_RUNS_TOTAL = "NWATLBResultRunsTotal";
    public static final String RESULT_RUNS_PASSED = "NWATLBResultRunsPassed";
    public static final String RESULT_RUNS_FAILED = "NWATLBResultRunsFailed";
    public static final String RESULT_RUNS_SKIPPED = "NWATLBResultRunsSkipped";
    protected static final String RUN_COMPLETE_DRIVER = "NWATResultDriver";
    public static final String RESULT_DEBUG_DOC = "NWATLBDebugDoc";
    public static final String RESULT_MOD_USER = "NWATLBLastModUser";
    public static final String RESULT_MOD_DATE = "NWATLBLastModDate";

    // Result Detail
    protected static final String RUN_UNIT_TEST_LB = "NWATLBUnitTestLB";
    protected static final String RUN_RESULT_DRIVER = "NWATLBRunResultPrimaryDriver";
    protected static final String RUN_RESULT_REASON = "NWATLBRunResultReason";
    public static final String RUN_RESULT_FORMATTED_REASON = "NWATLBRunResultFailureDetail";
    protected static final String RUN_RESULT_MESSAGES = "NWATLBRunLBMessages";
    protected static final String RUN_RESULT_ASSERT_TOTAL = "NWATLBRunValidationsTotal";
    protected static final String RUN_RESULT_ASSERT_PASSED = "NWATLBRunValidationsPassed";
    protected static final String RUN_RESULT_ASSERT_FAILED = "NWATLBRunValidationsFailed";
    protected static final String RUN_RESULT_ASSERT_SKIPPED = "NWATLBRunValidationsSkipped";
    protected static final String RUN_RESULT_UNCHECKED_ERRORS = "NWATLBUncheckedErrorsTotal";
    /**
     * These three repeat the exact strings of RESULT_TIME_TOTAL, RESULT_TIME_START and
     * RESULT_TIME_END, so both groups write timing under identical field names; changing one set
     * without the other splits them.
     */
    protected static final String RUN_RESULT_TIME_TOTAL = "NWATLBResultTimeTotal";
    protected static final String RUN_RESULT_TIME_START = "NWATLBResultTimeStart";
    protected static final String RUN_RESULT_TIME_END = "NWATLBResultTimeEnd";

    // Assert Action
    protected static final String ASSERT_ACTION_NUMBER = "ActionNumber";
    /**
     * LogicBlockExpressionFormatter passes the value stored under this key to
     * LogicBlockConditionalOperator.getOperator, so it must be an operator name such as "eq" or
     * "isnotempty" in any letter case. The formatter also reads the expression number under
     * ASSERT_PLE_NUMBER with getInteger, which throws ClassCastException if the stored value is
     * not an Integer.
     */
    protected static final String ASSERT_ACTION_STRING = "Expression";
    protected static final String ASSERT_ACTION_VALUES = "AssertionValues";

    // Assert Processed Assertion
    protected static final String ASSERT_PLE_NUMBER = "index";
    protected static final String ASSERT_PLE_RESULT = "conditionalExpressionValue";
    protected static final String ASSERT_PLE_INPUT = "inputData";
    protected static final String ASSERT_PLE_OUTPUT = "outputData";
    protected static final String ASSERT_PLE_OPERATOR = "conditionalOperator";

    // Specific Fields from Assertion
    protected static final String ASSERT_EXPRESSION_NUMBER = "ExpressionNumber";
    protected static final String ASSERT_FAIL_REASON = "Reason";

    // Messages Assertion
    protected static final String ASSERT_MESSAGES_COUNT = "MessageCount";
    protected static final String ASSERT_MESSAGES_CLOSEST_MATCH = "ClosestMatch";
    /**
     * ASSERT_EXPECTED and ASSERT_ACTUAL are the keys under which the formatter fetches the
     * expected and actual sub-documents with get(key, Document.class), which throws
     * ClassCastException if the stored value is not a Document.
     */
    protected static final String ASSERT_EXPECTED = "Expected";
    protected static final String ASSERT_ACTUAL = "Actual  ";
    /**
     * Unlike its neighbours, this is display text rather than a field key.
     */
    protected static final String ASSERT_MESSAGES_NOT_FOUND = "No message found matching expression";
    protected static final String ASSERT_MESSAGE_CHECKED = "CheckedByTestRun";


    // Generic Result Fields
    public static final String RESULT_NAME = "Name";
    public static final String RESULT_SUMMARY = "Summary";
    public static final String RESULT_STATUS = "NWATLBResultStatus";
    public static final String RESULT_ERRORS = "Errors";
    protected static final String DEBUG_INFO = "DebugInfo";
    /**
     * Holds the same text as the public RESULT_ERRORS, giving package code a second name for the
     * "Errors" field.
     */
    protected static final String ERRORS = "Errors";
    protected static final String DETAIL_MESSAGE = "ErrorDetailMessage";
    protected static final String STACK_TRACE = "StackTrace";

    // Assert Coverage Fields
    public static final String TOTAL_EXECUTABLE_ACTIONS = "NWATLBTotalExecutableActions";
    public static final String TOTAL_COVERED_ACTIONS = "NWATLBNumActionsCovered";
    public static final String PERCENT_COVERED = "NWATLBPercentCovered";
    public static final String COVERAGE_DATA = "NWATLBActionCoverageData";
    public static final String CONTRIBUTING_TESTS = "contributingTests";

    // CSVLib Fields
    public static final String DRIVER_DOC = "nwDriverDoc";

    // Hand Schema Data
    public static final String NW_TABLE_SCHEMA = "nwTableSchema";
    public static final String NW_LOGIC_BLOCK_NAME = "nwLogicBlockName";
    public static final String LOGIC_BLOCK_MODE = "LogicBlockMode";
    public static final String LOGIC_BLOCK = "LogicBlock";
    public static final String LB_GLOBAL_ERROR = "GLOBAL";
    public static final String LB_LINE_COUNT = "LineCount";

    /**
     * Both fields map to TEXT. Map.of builds an unmodifiable map and fails class initialisation if
     * the two keys ever become equal. The reference to LIFECYCLE, declared further down, compiles
     * because it is qualified and is a constant string inlined at compile time.
     */
    public static final Map<String, NwDataFieldType> FIELD_TYPE_LOGIC_BLOCKS = Map.of(
        LOGIC_BLOCK, NwDataFieldType.TEXT,
        LogicBlockTestConstants.LIFECYCLE, NwDataFieldType.TEXT);
    public static final String USER_LAST_MODIFIED = "nwLastModifiedByUser";
    public static final String DATE_LAST_MODIFIED = "nwLastModifiedDate";

    // Processing Codes - VALIDATION_CODE and MESSAGE_SUCCESS are above
    public static final String TENANT = "Tenant";
    public static final String LIFECYCLE = "Lifecycle";
    public static final String NW_ID = "nwId";
    public static final String HEADER_ID = "nwHeaderId";
    public static final String ASYNC_PAYLOAD = "AsyncPayload";
    public static final String ERROR_PAYLOAD = "ErrorPayload";
    public static final String ERROR_TYPE = "ErrorType";
    public static final String ERROR_CODE = "ErrorCode";
    public static final String SEQUENCE = "InternalSeq";

    // Contributing Tests
    public static final String TEST_NW_ID = "NWTTestNwId";

    /**
     * MongoDB's logical-AND query operator, used as the key of a filter Document whose value is a
     * list of conditions.
     */
    public static final String FILTER_AND = "$and";
    /**
     * Fully qualified class name passed to AutomatedTestBatchService.getService by
     * LogicBlockTestExecAction to obtain the batch service. Because it is a plain string, renaming
     * or moving that class leaves this value stale with no compile error.
     */
    public static final String BATCH_JOB_SERVICE =
            "net.sysaza.logicblocktestharness.batch.AutomatedTestBatchServiceImpl";

    // Convenience hard code value as found in some schemas
    public static final Map.Entry<String, BdmType> TEST_HARNESS_HEADER =
            Map.entry(TABLE_HARNESS_HEADER, BdmType.TENANTCOREADMIN);
    /**
     * Each entry pairs a table name constant from above with BdmType.TENANTCOREADMIN; Map.entry
     * yields an immutable pair that rejects null keys or values.
     */
    public static final Map.Entry<String, BdmType> HARNESS_GROUP_HEADER =
            Map.entry(TABLE_HARNESS_GROUP_HEADER, BdmType.TENANTCOREADMIN);
    public static final Map.Entry<String, BdmType> HARNESS_GROUP_DETAIL =
            Map.entry(TABLE_HARNESS_GROUP_DETAIL, BdmType.TENANTCOREADMIN);
    public static final Map.Entry<String, BdmType> HARNESS_GROUP_RESULT_HEADER =
            Map.entry(TABLE_GROUP_RESULT_HEADER, BdmType.TENANTCOREADMIN);

    /**
     * Private so the class cannot be instantiated or extended from outside, which also limits the
     * protected members to this package.
     */
    private LogicBlockTestConstants() {
        // Utility classes, which are collections of static members, are not meant to be instantiated.
    }
}
