/*
 * A system exception for data-mapping failures with its own code enum. Each code's key is its
 * fixed string, and its severity is read from the static field of NwSysException at the time of
 * the call.
 */
package net.sysaza.utilities.exceptions.sys;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A failure mapping between data objects and documents.
 */
public class NwSysDataUtilsException extends NwSysException {

    public enum ErrorCode implements ErrorCodeBase {
        NOT_DATA_ENABLED("NWDU-00001"),
        REQUIRED_FIELD_MISSING("NWDU-00002"),
        CONVERSION_FAILED("NWDU-00003"),
        INSTANTIATION_FAILED("NWDU-00004");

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
            // The enum's declaring class is this exception class, so the error type is its simple
            // name in lower case, "nwsysdatautilsexception". That name also selects the bundle the
            // message is looked up in.
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

        @Override
        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            return NwSysException.errorLogSeverity;
        }
    }

    public NwSysDataUtilsException(ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

    public NwSysDataUtilsException(Throwable cause, ErrorCode errorCode, @Nullable String... args) {
        super(cause, errorCode, args);
    }
}
