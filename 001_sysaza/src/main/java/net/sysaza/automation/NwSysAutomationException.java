package net.sysaza.automation;

import java.util.Arrays;
import java.util.stream.Collectors;

import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSysAutomationException extends NwSysException {
    /**
     * Passes the code and its message arguments straight to NwSysException, which keeps them for
     * later message formatting.
     */
    public NwSysAutomationException(ErrorCode errorCode, @Nullable String ... args) {
        super(errorCode, args);
    }

    /**
     * Same as the plain constructor, but it also records the underlying cause in the exception
     * chain.
     */
    public NwSysAutomationException(Throwable cause, ErrorCode errorCode, @Nullable String ... args) {
        super(cause, errorCode, args);
    }

    /**
     * Returns a document with the exception details for the endpoint contract.
     * @return Error message details as a document.
     */
    public Document toDocument() {
        // Builds four fields: a fixed type label, the error code as text, the formatted messages
        // and the stack trace.
        Document errorDoc = new Document();
        errorDoc.put("ErrorType", "NwSystemAutomationException");
        errorDoc.put("ErrorCode", String.valueOf(getErrorCode()));
        // Messages are formatted in NwConstants.DEFAULT_LOCALE rather than a request locale, and
        // each one is converted to its endpoint contract form. The collected list is unmodifiable,
        // so nothing can be added to it after the document is built.
        errorDoc.put("ErrorDescription", getMessageList(NwConstants.DEFAULT_LOCALE).stream()
            .map(FormattedErrorMessage::toEndpointContractDocument)
            .collect(Collectors.toUnmodifiableList()));
        // Arrays.toString flattens the frames into one string such as "[a.B.c(B.java:10),
        // d.E.f(E.java:5)]" instead of storing a nested array.
        errorDoc.put("StackTrace", Arrays.toString(getStackTrace()));
        return errorDoc;
    }

    public enum ErrorCode implements ErrorCodeBase {

        /**
         * Built through the two-argument constructor with a null severity, so it behaves like the
         * one-argument codes and takes the fallback severity.
         */
        DEFAULT("NWAE-00000", null),
        MISSING_OR_NULL_VALUE("NWAE-00001"),
        JOB_TERMINATED("NWAE-00009"),
        RECORD_NOT_FOUND("NWAE-00010"),
        NOT_SUPPORTED("NWAE-00012"),
        APPLICATION_TEST_DEFAULT("NWAE-01000"),
        NO_FLOWS_FOUND("NWAE-01010"),
        NO_TEST_ACTIONS_FOUND("NWAE-01012"),
        FLOW_NOT_FOUND("NWAE-01014"),
        TEST_ACTION_RUN_NOT_VALID("NWAE-01016"),
        INVALID_AWS_CONFIG("NWAE-01018"),
        FAILED_TO_PREP_ROOT_FOLDER("NWAE-01020"),
        FAILED_TO_CHECK_PROD_JAR_STATUS("NWAE-01022"),
        FAILED_TO_UNCOMPRESS_JAR("NWAE-01024"),
        FAILED_TO_LOCATE_APPTEST_FILES("NWAE-01026"),
        FAILED_TO_PREP_RELEASE_FOLDER("NWAE-01028"),
        FAILURE_RUNNING_BUILD_ENVIRONMENT("NWAE-01030"),
        FAILURE_RUNNING_WEBDRIVER_UPDATE("NWAE-01032"),
        FAILED_GENERATE_SPEC_FILE("NWAE-01038"),
        FAILED_COPY_SPEC_FILE("NWAE-01039"),
        FAILED_COMPILE_SPEC_FILE("NWAE-01040"),
        FAILED_COPY_GEN_APPS("NWAE-01042"),
        FAILED_TO_INIT_TOP_LEVEL_FOLDER("NWAE-01044"),
        ERROR_UPLOADING_SPEC_FILE("NWAE-01050"),
        ERROR_UPLOADING_SCREENSHOTS("NWAE-01052"),
        ERROR_UPLOADING_LOG("NWAE-01054"),
        ERROR_UPLOADING_VIDEO("NWAE-01056"),
        ERROR_PARSING_SCREENSHOTS("NWAE-01058"),
        ERROR_CLEANING_RESULTS_FILES("NWAE-01060"),
        ERROR_PARSING_RESULTS("NWAE-01062"),
        FAILED_TO_SET_LIFECYCLE("NWAE-01064"),
        FAILED_TO_COPY_PAC_FILE("NWAE-01068"),
        FAILED_TO_APPEND_ROLES("NWAE-01070"),
        COMMAND_FAILED_WITH_NON_ZERO_EXIT_CODE("NWAE-01071"),
        COMMAND_FAILED_WITH_EXCEPTION("NWAE-01072"),
        FAILED_TO_UPDATE_TEST_ACTION("NWAE-01073"),
        STEP_MISSING_APP_NAME("NWAE-01074"),
        CANNOT_FIND_VALID_AUTOMATION_ENV("NWAE-01075"),
        ERROR_STARTING_MESSAGE_SERVER("NWAE-01100"),
        ERROR_STOPPING_MESSAGE_SERVER("NWAE-01102"),
        MESSAGE_HANDLERS_DID_NOT_FINISH("NWAE-01104"),
        INVALID_MESSAGE_HANDLER("NWAE-01106"),
        APP_TEST_MESSENGER_SOCKET_ERROR("NWAE-01108"),
        APP_TEST_MESSENGER_DATA_RETRIEVAL_ERROR("NWAE-01110"),

        LOGIC_BLOCK_TEST_DEFAULT("NWAE-02000"),
        ENV_REQUIRED("NWAE-02005"),
        INVALID_TEST_TYPE("NWAE-02010"),
        INVALID_RUN_ID("NWAE-02012"),
        LOGIC_BLOCK_NOT_FOUND("NWAE-02050"),
        FIELD_MISSING_OR_EMPTY("NWAE-02052"),
        NO_TEST_HARNESS_GROUP_RESULT_RECORD("NWAE-02053"),
        /**
         * The only code with a severity of its own; every other code reports the fallback value.
         */
        INVALID_LOGIC_BLOCK_OUTPUT("NWAE-02054", ErrorLogSeverity.ERROR),
        NO_TEST_HARNESS_FOUND("NWAE-02055"),
        DIRECTORY_USER_EMPTY("NWAE-02302"),
        ENVIRONMENT_TYPE_NOT_FOUND("NWAE-02304"),
        ROLE_GROUP_NOT_FOUND("NWAE-02306"),
        DEBUG_ZONE_MISMATCH_WARNING("NWAE-02308"),

        REPORT_TEST_DEFAULT("NWAE-04000"),
        RECORDED_APP_AND_REPORT_APP_MISMATCH("NWAE-04010"),
        REPORT_NOT_FOUND("NWAE-04020"),
        REPORT_WAIT_TIMEOUT("NWAE-04022"),
        REPORT_WAIT_INTERRUPT("NWAE-04024"),
        REPORT_FAILED_GOLDENFILE("NWAE-04050"),
        GOLDEN_REPORT_NOT_FOUND("NWAE-04052"),
        ERROR_CREATING_REPORT_TEST_FILES("NWAE-04060"),
        ERROR_READING_REPORT_TEST_FILES("NWAE-04062"),
        ERROR_READING_REPORT_EMPTY_CONTENT("NWAE-04064"),
        REPORT_TEST_OR_TEST_ACTION_REQUIRED("NWAE-04100"),
        LOGIC_BLOCK_CALL_FAILED("NWAE-4200"),
        REPORT_TEST_EXCEPTION("NWAE-4210"),

        ENVIRONMENT_ALREADY_EXISTS("NWAE-4300"),

        MISSING_REQUIRED_HEADER_FIELD("NWAE-5000"),
        MISSING_TEST_ACTION_NWID("NWAE-5001");

        /**
         * The code string, for example "NWAE-00010" for RECORD_NOT_FOUND, which also serves as the
         * resource bundle key.
         */
        private String value;
        /**
         * Null unless set by the two-argument constructor; null means the exception-wide severity
         * is used.
         */
        private ErrorLogSeverity errorLogSeverity;

        ErrorCode(@NonNull String value) {
            this.value = value;
        }

        ErrorCode(@NonNull String value, @Nullable ErrorLogSeverity errorLogSeverity) {
            this.value = value;
            this.errorLogSeverity = errorLogSeverity;
        }

        /**
         * Returned unchanged; the messages for a code are looked up under this string.
         */
        public @NonNull String getResourceBundleKey() {
            return value;
        }

        /**
         * The enum's declaring class is NwSysAutomationException, so every code returns
         * "nwsysautomationexception".
         */
        public @NonNull String getErrorType() {
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

        // Falls back to the exception-wide severity when the code has none of its own
        @Override
        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            return errorLogSeverity == null ? NwSysAutomationException.errorLogSeverity
                : errorLogSeverity;
        }
    }
}
