/*
 * Unchecked counterpart carrying an error code and its arguments. The exception message is
 * rendered in the default locale at construction, and getTranslatedMessage renders the same code
 * and arguments again for another locale.
 */
package net.sysaza.utilities.exceptions;

import java.util.Locale;

import net.sysaza.utilities.NwConstants;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The unchecked exception of the platform: an error code with its message arguments.
 */
public class NwRuntimeException extends RuntimeException {

    private final ErrorCodeBase errorCode;
    private final String[] args;

    public NwRuntimeException(@NonNull ErrorCodeBase errorCode, @Nullable String... args) {
        super(errorCode.getErrorMessage(NwConstants.DEFAULT_LOCALE, args));
        this.errorCode = errorCode;
        // The arguments are kept exactly as given, null included, and passed unchanged to each
        // later rendering.
        this.args = args;
    }

    public NwRuntimeException(Throwable cause, @NonNull ErrorCodeBase errorCode, @Nullable String... args) {
        super(errorCode.getErrorMessage(NwConstants.DEFAULT_LOCALE, args), cause);
        this.errorCode = errorCode;
        this.args = args;
    }

    public ErrorCodeBase getErrorCode() {
        return errorCode;
    }

    public String getTranslatedMessage(Locale locale) {
        return errorCode.getErrorMessage(locale, args);
    }
}
