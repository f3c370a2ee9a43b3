package net.sysaza.utilities.exceptions;

import java.util.Locale;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * An error code: its message key, the error type it belongs to and how it is logged.
 */
public interface ErrorCodeBase {

    @NonNull String getResourceBundleKey();

    @NonNull String getErrorType();

    @Nullable ErrorLogSeverity getErrorLogSeverity();

    /**
     * The message for this code from the bundle named after its error type, with the arguments
     * filled in; the key and the arguments when no bundle holds it.
     */
    default @NonNull String getErrorMessage(Locale locale, @Nullable String... args) {
        return NwExceptionUtils.getLocalizedErrorMessage(locale, getErrorType(), getResourceBundleKey(), args);
    }
}
