package net.sysaza.utilities;

import java.util.UUID;

import net.sysaza.utilities.exceptions.NwDataConversionException;

/**
 * Small conversions shared by the platform.
 */
public final class DataUtils {

    private DataUtils() {
    }

    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * The value as a Double: null stays null, numbers and numeric text convert, anything else
     * throws NwDataConversionException.
     */
    public static Double getSafeNumber(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return Double.valueOf(value.toString().trim());
        } catch (NumberFormatException ex) {
            throw new NwDataConversionException("Not a number: " + value, ex);
        }
    }
}
