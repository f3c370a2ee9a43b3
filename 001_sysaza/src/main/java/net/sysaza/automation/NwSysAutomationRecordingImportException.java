/*
 * Declares the recording-import exception and its numbered error codes, whose message keys are
 * zero-padded numbers rather than prefixed strings. Every code reports the class-wide INFO
 * severity, because the per-code severity field is never assigned.
 */
package net.sysaza.automation;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSysAutomationRecordingImportException extends NwSysException {

    /**
     * Class-wide severity that each ErrorCode returns from getErrorLogSeverity.
     */
    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

    public enum ErrorCode implements ErrorCodeBase {
        // Do not assign same numbers twice
        TEST_ACTION_NOT_FOUND(0),
        RECORDED_USER_INTERACTION_NOT_FOUND(1),
        INVALID_INSERT_AT_VALUE(2),
        INVALID_INSERT_AT_INDEX(3),
        TABLE_NOT_FOUND(4),
        INVALID_STEP_TYPE(5),
        FAILED_TO_UPDATE_NO_RECORDS_SAVED(6),
        APPLICATION_NOT_FOUND(7),
        UNKNOWN_IMPORT_METADATA_ERROR(8),
        INVALID_COLUMNS_FOR_REORDER(9),
        INVALID_WORKFLOW_FILTER_VALUE(10),
        UNKNOWN_COMPOSITE_ACTION_TYPE(11),
        INVALID_DATE(12),
        INVALID_TABLE_MOVE_ACTION(13),
        ;

        private int value;
        private ErrorLogSeverity errorLogSeverity;

        ErrorCode(@NonNull int value) {
            this.value = value;
        }

        /**
         * Pads the number to five digits, so APPLICATION_NOT_FOUND (7) gives "00007" and
         * INVALID_TABLE_MOVE_ACTION (13) gives "00013". Two codes with the same number would share
         * a message.
         */
        public @NonNull String getResourceBundleKey() {
            return String.format("%05d", value);
        }

        /**
         * No constructor sets the instance field, so the null branch is always taken and the
         * result is INFO.
         */
        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            return errorLogSeverity == null ? NwSysAutomationRecordingImportException.errorLogSeverity
                : errorLogSeverity;
        }

        /**
         * Resolves through the enclosing class, giving "nwsysautomationrecordingimportexception".
         */
        public @NonNull String getErrorType() {
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }


    public NwSysAutomationRecordingImportException(ErrorCode errorCode, @Nullable String ... args) {
        super(errorCode, args);
    }

    public NwSysAutomationRecordingImportException(@NonNull Throwable cause,
                                                   ErrorCode errorCode,
                                                   @Nullable String ... args) {
        super(cause, errorCode, args);
    }

}
