package net.sysaza.utilities;

import java.util.Locale;

import net.sysaza.utilities.exceptions.NwExceptionUtils;

/**
 * Text of the message bundles the code names (a .properties file on the classpath).
 */
public final class NwMessageUtils {

    private NwMessageUtils() {
    }

    /**
     * The bundle's text for the key with {0}, {1}... filled in; the key followed by the arguments
     * when the bundle or the key is missing.
     */
    public static String getLocalizedMessage(Locale locale, String bundleName, String key, String... args) {
        return NwExceptionUtils.getLocalizedErrorMessage(locale, bundleName, key, args);
    }
}
