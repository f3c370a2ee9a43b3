/*
 * Defines the system exception of the data generator, with three error codes. GENERATOR_NOT_FOUND
 * is raised with the table and name looked up, and INVALID_GENERATOR with the generator's name and
 * the field at fault.
 */
package net.sysaza.datagenerator.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A failure of the data generator.
 */
public class DataGeneratorException extends NwSysException {

    public enum ErrorCode implements ErrorCodeBase {
        BATCH_JOB_ZONE_NOT_ALLOWED("NWDG-00001"),
        GENERATOR_NOT_FOUND("NWDG-00002"),
        INVALID_GENERATOR("NWDG-00003");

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
            // The type is the outer class's simple name in lower case, "datageneratorexception".
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

        @Override
        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            return NwSysException.errorLogSeverity;
        }
    }

    public DataGeneratorException(ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }
}
