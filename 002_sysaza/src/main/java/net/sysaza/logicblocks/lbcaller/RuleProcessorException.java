/*
 * Reports a logic block run that was stopped while working. It extends NwRuntimeException, so it
 * can pass through methods that declare no checked exceptions, and its single code is logged at
 * WARNING.
 */
package net.sysaza.logicblocks.lbcaller;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A logic block whose run was stopped while it worked.
 */
public class RuleProcessorException extends NwRuntimeException {

    public enum ErrorCode implements ErrorCodeBase {
        LOGIC_BLOCK_INTERRUPTED("NWRP-00001");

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
            // Gives "ruleprocessorexception", the name of the class enclosing this enum,
            // lower-cased.
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

        @Override
        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            // An interruption is logged as a warning, not as an error.
            return ErrorLogSeverity.WARNING;
        }
    }

    public RuleProcessorException(ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }
}
