/*
 * Defines the system exception for failures while copying records. Each of its five error codes
 * carries its own resource bundle key, and the constructors pass the code and message arguments,
 * plus an optional cause, to NwSysException.
 */
package net.sysaza.dataaccess.copyservice.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A failure copying records.
 */
public class NwAppCopyException extends NwSysException {

    public enum ErrorCode implements ErrorCodeBase {
        COPY_FETCH_ERROR("NWCOPY-00001"),
        SINGLE_DATA_RECORD_ERROR("NWCOPY-00002"),
        /**
         * Raised by CopyService when the template record to copy is not found, with the template
         * id as its argument.
         */
        MISSING_RECORD_ERROR("NWCOPY-00003"),
        MULTIPLE_RECORD_ERROR("NWCOPY-00004"),
        NATE_FETCH_ERROR("NWCOPY-00005");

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
            // Gives "nwappcopyexception", because the enum's declaring class is this exception
            // class.
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

        @Override
        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            return NwSysException.errorLogSeverity;
        }
    }

    public NwAppCopyException(ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

    /**
     * Keeps the underlying failure as the cause.
     */
    public NwAppCopyException(Throwable cause, ErrorCode errorCode, @Nullable String... args) {
        super(cause, errorCode, args);
    }
}
