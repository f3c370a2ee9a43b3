/*
 * Defines the system exception raised when a customization merge fails. Its one error code
 * supplies a string key, an error type and a log severity, which the platform reads through
 * ErrorCodeBase.
 */
package net.sysaza.customization.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A failure of a customization merge.
 */
public class NwSysCustomizationException extends NwSysException {

    public enum ErrorCode implements ErrorCodeBase {
        NO_VALID_PARAMETERS("NWCUST-00001");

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
            // The enum's declaring class is the outer exception class, so the type is that class's
            // simple name in lower case, here "nwsyscustomizationexception".
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

        @Override
        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            return NwSysException.errorLogSeverity;
        }
    }

    public NwSysCustomizationException(ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }
}
