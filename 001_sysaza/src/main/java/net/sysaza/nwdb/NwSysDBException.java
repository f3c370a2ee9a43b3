/*
 * Defines the database layer's exception together with its error codes. Each code carries a
 * resource-bundle key, an error type taken from the enclosing class's name and the severity shared
 * by the system exceptions.
 */
package net.sysaza.nwdb;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A failure of the database layer.
 */
public class NwSysDBException extends NwSysException {

    /**
     * The string value is the resource-bundle key for the message, for example "NWDB-00003" for
     * DUPLICATE_KEY.
     */
    public enum ErrorCode implements ErrorCodeBase {
        CONNECTION_FAILED("NWDB-00001"),
        STATEMENT_FAILED("NWDB-00002"),
        DUPLICATE_KEY("NWDB-00003"),
        INVALID_FILTER("NWDB-00004"),
        INVALID_TABLE_NAME("NWDB-00005");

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
            // Goes from the constant's enum, ErrorCode, to its enclosing class, so every code
            // reports the type "nwsysdbexception".
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

        @Override
        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            // Every code returns the same severity field of NwSysException, whatever that field
            // holds at the time of the call.
            return NwSysException.errorLogSeverity;
        }
    }

    public NwSysDBException(ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

    public NwSysDBException(Throwable cause, ErrorCode errorCode, @Nullable String... args) {
        super(cause, errorCode, args);
    }
}
