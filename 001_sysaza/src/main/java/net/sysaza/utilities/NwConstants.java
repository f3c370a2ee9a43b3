/*
 * Holds the US locale as the platform's default Locale.
 */
package net.sysaza.utilities;

import java.util.Locale;

/**
 * Platform-wide constants.
 */
public final class NwConstants {

    public static final Locale DEFAULT_LOCALE = Locale.US;

    private NwConstants() {
    }
}
