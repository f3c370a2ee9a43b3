/*
 * Defines the unchecked failure type raised while logic blocks run. Each ErrorCode constant
 * carries a resource bundle key, and every code reports ERROR severity. The constructor that takes
 * a cause also takes a flag, and getMessage consults it: when set, the cause's message replaces
 * this exception's own.
 */
package net.sysaza.dataaccess.logicblocks;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A failure while running a logic block.
 */
public class NwSysLBRunTimeException extends NwRuntimeException {

    public enum ErrorCode implements ErrorCodeBase {
        NO_OPTIONS("NWLB-00001"),
        LOGIC_BLOCK_CALL_FAILED("NWLB-00002"),
        LOGIC_BLOCK_NOT_FOUND("NWLB-00003"),
        BACK_ID_NOT_FOUND("NWLB-00004"),
        DECODE_ERROR("NWLB-00005"),
        DATA_MAPPING_GET_VALUE_INVALID_KEY("NWLB-00006"),
        DATA_MAPPING_FAILED_TO_FIND_LB_DRIVER_DOC("NWLB-00007");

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
            // Nested-class lookup as in the other exception types: it yields
            // "nwsyslbruntimeexception", and only while ErrorCode stays nested in this class.
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

        @Override
        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            return ErrorLogSeverity.ERROR;
        }
    }

    private final boolean useCauseMessage;

    public NwSysLBRunTimeException(ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
        // Without a cause there is no other message to take, so the flag is fixed off.
        this.useCauseMessage = false;
    }

    /**
     * The flag says whether the cause's message is the one to report.
     */
    public NwSysLBRunTimeException(Throwable cause, boolean useCauseMessage, ErrorCode errorCode, @Nullable String... args) {
        super(cause, errorCode, args);
        this.useCauseMessage = useCauseMessage;
    }

    @Override
    public @Nullable String getMessage() {
        Throwable cause = getCause();
        // Falls back to the coded message when the flag is off or there is no cause; with the flag
        // on, a cause whose message is null makes this return null.
        if (useCauseMessage && cause != null) {
            return cause.getMessage();
        }
        return super.getMessage();
    }
}
