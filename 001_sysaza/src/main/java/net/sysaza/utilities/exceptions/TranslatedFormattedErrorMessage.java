/*
 * A formatted message built from text that is already translated; only the error flag is derived,
 * from the type string.
 */
package net.sysaza.utilities.exceptions;

import net.sysaza.utilities.ErrorType;
import net.sysaza.utilities.data.NwDataEnabled;

import org.bson.Document;

/**
 * A message whose text is already translated; a WARNING or INFO type is not an error.
 */
@NwDataEnabled
public class TranslatedFormattedErrorMessage extends FormattedErrorMessage {

    public TranslatedFormattedErrorMessage() {
    }

    public TranslatedFormattedErrorMessage(String errorType, String errorCode, String errorMessage, Document errorDetails) {
        super(errorType, errorCode, errorMessage, errorDetails);
        // Any type other than the WARNING and INFO string forms, null included, leaves the message
        // marked as an error.
        this.error = !ErrorType.WARNING.toString().equals(errorType) && !ErrorType.INFO.toString().equals(errorType);
    }

    public TranslatedFormattedErrorMessage(String errorType, ErrorCodeBase errorCode, String errorMessage, Document errorDetails) {
        this(errorType, errorCode.getResourceBundleKey(), errorMessage, errorDetails);
    }
}
