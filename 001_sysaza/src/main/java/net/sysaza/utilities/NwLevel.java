package net.sysaza.utilities;

import java.util.Locale;

/**
 * Levels of the server log, from the most to the least detailed.
 */
public enum NwLevel {
    TRACE,
    VERBOSE,
    DEBUG,
    INFO,
    STARTUP,
    WARNING,
    ERROR;

    /**
     * The level of that name, ignoring case; null for a null or unknown name.
     */
    public static NwLevel parse(String name) {
        if (name == null) {
            return null;
        }
        try {
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
