package net.sysaza.utilities.exceptions;

/**
 * A value that cannot be converted to the type a field asks for.
 */
public class NwDataConversionException extends RuntimeException {

    public NwDataConversionException(String message) {
        super(message);
    }

    public NwDataConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
