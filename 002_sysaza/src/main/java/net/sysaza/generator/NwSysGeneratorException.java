/*
 * Error codes for an application or a logic block that the generator cannot find, each mapped to a
 * resource bundle key. Severity comes from NwSysException, and the second constructor keeps an
 * underlying cause.
 */
package net.sysaza.generator;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A failure of the application or logic block generator.
 */
public class NwSysGeneratorException extends NwSysException {

    public enum ErrorCode implements ErrorCodeBase {
        APPLICATION_NOT_FOUND("NWGEN-00001"),
        LOGIC_BLOCK_NOT_FOUND("NWGEN-00002");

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
            // Resolves through the enum to its enclosing class, giving "nwsysgeneratorexception".
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

        @Override
        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            return NwSysException.errorLogSeverity;
        }
    }

    public NwSysGeneratorException(ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

    /**
     * Use when wrapping a lower-level failure, so that failure stays attached as the cause.
     */
    public NwSysGeneratorException(Throwable cause, ErrorCode errorCode, @Nullable String... args) {
        super(cause, errorCode, args);
    }
}
