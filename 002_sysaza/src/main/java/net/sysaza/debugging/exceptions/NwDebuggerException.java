/*
 * Error codes of debugger job handling, each mapped to a resource bundle key, with the severity
 * shared from NwSysException. writeToLog logs the translated message together with the exception
 * and returns the same instance, so a caller can write throw new
 * NwDebuggerException(...).writeToLog().
 */
package net.sysaza.debugging.exceptions;

import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A failure of the debugger's job handling.
 */
public class NwDebuggerException extends NwSysException {

    public enum ErrorCode implements ErrorCodeBase {
        JOB_STATUS_NULL("NWDBG-00001"),
        JOB_STATUS_TRANSLATION("NWDBG-00002");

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
            // The enum's declaring class is ErrorCode, and that class's declaring class is this
            // exception, so the type is "nwdebuggerexception".
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

        @Override
        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            // All codes use the one severity held on NwSysException.
            return NwSysException.errorLogSeverity;
        }
    }

    public NwDebuggerException(ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

    /**
     * Logs the exception and returns it, to be thrown.
     */
    public NwDebuggerException writeToLog() {
        NwServerLogger.error(getTranslatedMessage(), this);
        return this;
    }
}
