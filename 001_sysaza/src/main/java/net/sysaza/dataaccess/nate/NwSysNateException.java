/*
 * Defines the record service's exception: each ErrorCode constant carries its resource bundle key,
 * and both constructors hand the code and its message arguments, with or without a cause, to
 * NwSysException.
 */
package net.sysaza.dataaccess.nate;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A failure of the record service.
 */
public class NwSysNateException extends NwSysException {

    public enum ErrorCode implements ErrorCodeBase {
        RECORD_NOT_FOUND("NATE-00001"),
        MISSING_TABLE("NATE-00002"),
        NO_CONTAINER("NATE-00003"),
        MISSING_BASE_VERSION("NATE-00004");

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
            // An enum constant's declaring class is ErrorCode, and ErrorCode's declaring class is
            // NwSysNateException, so every code reports the error type "nwsysnateexception".
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

        @Override
        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            // All four codes share the severity held in NwSysException's static field, so changing
            // that field changes them all.
            return NwSysException.errorLogSeverity;
        }
    }

    public NwSysNateException(ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

    public NwSysNateException(Throwable cause, ErrorCode errorCode, @Nullable String... args) {
        super(cause, errorCode, args);
    }
}
