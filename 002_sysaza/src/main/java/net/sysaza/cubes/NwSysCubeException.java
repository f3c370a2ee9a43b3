/*
 * Cube-model errors. Each code carries its resource key, and its severity is read from
 * NwSysException's shared errorLogSeverity, so changing that value changes these codes too.
 */
package net.sysaza.cubes;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A failure of the cube model.
 */
public class NwSysCubeException extends NwSysException {

    public enum ErrorCode implements ErrorCodeBase {
        CUBE_NOT_FOUND("NWCUBE-00001"),
        ACTIVATION_STATUS_NOT_FOUND("NWCUBE-00002");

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
            // Goes from the enum to its enclosing class and lowercases its simple name, giving
            // "nwsyscubeexception". Renaming the class changes the error type.
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

        @Override
        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            return NwSysException.errorLogSeverity;
        }
    }

    /**
     * Passes the code and its arguments, such as the cube name given by the model classes, to the
     * parent.
     */
    public NwSysCubeException(ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }
}
