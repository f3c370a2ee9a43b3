/*
 * Signals that a record of an application object was not found. Its single code has a fixed error
 * type and is logged at INFO severity rather than as an error.
 */
package net.sysaza.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A record of an application object could not be loaded.
 */
public class NwAppLoadException extends NwException {

    public enum ErrorCode implements ErrorCodeBase {
        RECORD_NOT_FOUND("APL-00001");

        private final String value;

        ErrorCode(String value) {
            this.value = value;
        }

        @Override
        public String getResourceBundleKey() {
            return value;
        }

        @Override
        public String getErrorType() {
            // Written out as a literal, unlike the sibling exceptions that derive it from the
            // enclosing class name.
            return "nwapploadexception";
        }

        @Override
        public ErrorLogSeverity getErrorLogSeverity() {
            return ErrorLogSeverity.INFO;
        }
    }

    public NwAppLoadException(ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }
}
