/*
 * Exception the test batch jobs throw on request, with a single error code whose resource key is
 * BNE-1000.
 */
package net.sysaza.test.batch;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class TestBatchJobException extends NwException {
    public enum ErrorCodeBatch implements ErrorCodeBase {
        BATCH_EXCEPTION("BNE-1000");

        private String value;
        /**
         * Left null for BATCH_EXCEPTION, since nothing in the enum assigns it.
         */
        private ErrorLogSeverity errorLogSeverity = null;

        ErrorCodeBatch(String value) {
            this.value = value;
        }

        @Override
        public @NonNull String getResourceBundleKey() {
            return value;
        }

        @Override
        public @NonNull String getErrorType() {
            // Goes two steps up: from the enum class to TestBatchJobException, so the error type
            // reads testbatchjobexception.
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

        @Override
        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            return errorLogSeverity;
        }
    }

    /**
     * The code and arguments go straight to NwException; the parallel test job passes the
     * requested message as the only argument.
     */
    public TestBatchJobException(@NonNull ErrorCodeBase errorCode, @Nullable String... args) {
        super(errorCode, args);
    }
}
