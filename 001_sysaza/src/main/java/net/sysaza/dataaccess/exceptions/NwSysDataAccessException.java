/*
 * Defines the failure type for platform data access. Each ErrorCode constant carries the resource
 * bundle key for its message, and the constructor arguments fill that message. The error type is
 * the lower-cased simple name of the enclosing exception class. Severity is read from
 * NwSysException's shared errorLogSeverity when asked. The constructor that takes a cause can also
 * write the message to the server log.
 */
package net.sysaza.dataaccess.exceptions;

import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A failure of the platform's data access.
 */
public class NwSysDataAccessException extends NwSysException {

    public enum ErrorCode implements ErrorCodeBase {
        COULD_NOT_FIND_TEST_SUITE_INFO_TO_ADD_USERS("NWDA-00101"),
        PROCESS_RUN_TEST_SUITE_INVALID_INFO_STATUS("NWDA-00102"),
        ERROR_CREATING_TEST_ACTUAL_USERS_SUBTABLE("NWDA-00103"),
        ERROR_QUERYING_FROM_TABLE("NWDA-00104");

        private final String value;

        ErrorCode(String value) {
            this.value = value;
        }

        @Override
        public @NonNull String getResourceBundleKey() {
            return value;
        }

        @Override
        public @NonNull String getErrorType() {
            // For an enum constant, getDeclaringClass() gives ErrorCode, and its declaring class
            // is this exception, so the result is "nwsysdataaccessexception"; this holds only
            // while ErrorCode stays nested here.
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

        @Override
        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            // Every code reports whatever NwSysException's static severity holds at call time, so
            // a change there applies to all of them.
            return NwSysException.errorLogSeverity;
        }
    }

    public NwSysDataAccessException(ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

    /**
     * With log set, the failure is written to the server log when created.
     */
    public NwSysDataAccessException(Throwable cause, boolean log, ErrorCode errorCode, @Nullable String... args) {
        super(cause, errorCode, args);
        if (log) {
            // This runs after super(), so the message already has the code and arguments; the
            // method reference leaves building the message to the logger.
            NwServerLogger.error(this::getMessage, cause);
        }
    }
}
