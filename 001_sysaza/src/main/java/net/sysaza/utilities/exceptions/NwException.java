/*
 * Carries an error code and its message arguments as a checked exception. The superclass message
 * is rendered once in the default locale, while the translated methods render again in any locale
 * from the same code and arguments. getMessageList walks the cause chain to build formatted
 * messages, which getJsonMessages wraps under an Errors key. checkException returns platform
 * exceptions as they are and wraps any other exception.
 */
package net.sysaza.utilities.exceptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sysaza.utilities.NwConstants;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The checked exception of the platform: an error code with its message arguments.
 */
public class NwException extends Exception {

    private final ErrorCodeBase errorCode;
    private final String[] args;
    private Document errorDetails;

    public NwException(@NonNull ErrorCodeBase errorCode, @Nullable String... args) {
        super(errorCode.getErrorMessage(NwConstants.DEFAULT_LOCALE, args));
        this.errorCode = errorCode;
        // Null arguments become an empty array, so every later rendering passes a non-null array.
        this.args = args == null ? new String[0] : args;
    }

    public NwException(Throwable cause, @NonNull ErrorCodeBase errorCode, @Nullable String... args) {
        super(errorCode.getErrorMessage(NwConstants.DEFAULT_LOCALE, args), cause);
        this.errorCode = errorCode;
        this.args = args == null ? new String[0] : args;
    }

    public ErrorCodeBase getErrorCode() {
        return errorCode;
    }

    /**
     * The details as JSON.
     */
    public String getErrorDetails() {
        return errorDetails == null ? null : errorDetails.toJson();
    }

    public NwException setErrorDetails(Document errorDetails) {
        this.errorDetails = errorDetails;
        return this;
    }

    public String getTranslatedMessage(Locale locale) {
        return errorCode.getErrorMessage(locale, args);
    }

    public String getTranslatedMessage() {
        return getTranslatedMessage(NwConstants.DEFAULT_LOCALE);
    }

    /**
     * A new, mutable list: this exception's message, then those of the NwExceptions among its
     * causes.
     */
    public List<FormattedErrorMessage> getMessageList(Locale locale) {
        List<FormattedErrorMessage> list = new ArrayList<>();
        // The resource bundle key serves as the message's error code, and the optional details
        // become its payload.
        list.add(new FormattedErrorMessage(errorCode.getErrorType(), errorCode.getResourceBundleKey(), getTranslatedMessage(locale), errorDetails));
        Throwable cause = getCause();
        // Stops at the first NwException among the causes, which adds its own chain by recursion;
        // other throwables in between are skipped and give no message.
        while (cause != null && cause != this) {
            if (cause instanceof NwException) {
                list.addAll(((NwException) cause).getMessageList(locale));
                break;
            }
            cause = cause.getCause();
        }
        return list;
    }

    public List<FormattedErrorMessage> getErrorMessages() {
        return getMessageList(NwConstants.DEFAULT_LOCALE);
    }

    public String getJsonMessages(Locale locale) {
        List<Document> docs = new ArrayList<>();
        getMessageList(locale).forEach(m -> docs.add(m.toEndpointContractDocument()));
        // One message gives {"Errors": [{"ErrorType": ..., "ErrorCode": ..., "ErrorDescription":
        // ...}]}, with ErrorPayload only when details were set.
        return new Document("Errors", docs).toJson();
    }

    /**
     * The exception itself when it is an NwException; else a new NwException of this code around
     * it.
     */
    public static NwException checkException(Exception ex, ErrorCodeBase errorCode, String... args) {
        if (ex instanceof NwException) {
            return (NwException) ex;
        }
        return new NwException(ex, errorCode, args);
    }
}
