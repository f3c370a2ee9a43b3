/*
 * Defines the system exception for migration failures, with two error codes. The platform reads
 * each code's bundle key, type and log severity through ErrorCodeBase, and the message arguments
 * go to NwSysException unchanged.
 */
package net.sysaza.dataaccess.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A failure of a migration.
 */
public class NwSysMigrationsExceptions extends NwSysException {

    public enum ErrorCode implements ErrorCodeBase {
        COMPLETED_WITH_FAILURES("NWMIG-00001"),
        INVALID_MIGRATION_WITH_ID("NWMIG-00002");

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
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

        @Override
        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            // The severity is NwSysException's shared static value, so every code here reports the
            // same severity, which may be null.
            return NwSysException.errorLogSeverity;
        }
    }

    public NwSysMigrationsExceptions(ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }
}
