/*
 * Writes log lines of time, level, thread name and message, with an optional stack trace, to
 * standard error. Every public method funnels into log. log rereads the LogLevel setting through
 * ConfigProperties on each call and drops lines ranked below it in enum order. The Supplier
 * overloads build their text only after that check passes, so costly messages cost nothing when
 * filtered out.
 */
package net.sysaza.utilities;

import java.io.PrintStream;
import java.time.ZonedDateTime;
import java.util.function.Supplier;

/**
 * The server log: lines at or above the level of the setting LogLevel (default INFO) go to
 * standard error, so that standard output carries only what the start prints.
 */
public final class NwServerLogger {

    /**
     * Captured once when the class loads, so a later System.setErr does not redirect this log.
     */
    private static final PrintStream OUT = System.err;

    private NwServerLogger() {
    }

    /**
     * The name of the level in force.
     */
    public static String getContextLevel() {
        return level().name();
    }

    private static NwLevel level() {
        // An unknown LogLevel such as LOUD parses to null and falls back to INFO instead of
        // failing.
        NwLevel level = NwLevel.parse(ConfigProperties.getProperty(String.class, "LogLevel", "INFO"));
        return level == null ? NwLevel.INFO : level;
    }

    private static void log(NwLevel at, Supplier<String> message, Throwable throwable) {
        // Compares enum ordinals from TRACE 0 to ERROR 6: with level WARNING (5), DEBUG (2) is
        // dropped and ERROR (6) is printed.
        if (at.ordinal() < level().ordinal()) {
            return;
        }
        // Locking the stream keeps a line and its stack trace together when threads log at once;
        // message.get runs inside the lock.
        synchronized (OUT) {
            OUT.println(ZonedDateTime.now() + " " + at + " [" + Thread.currentThread().getName() + "] " + message.get());
            if (throwable != null) {
                throwable.printStackTrace(OUT);
            }
        }
    }

    public static void trace(Supplier<String> message) { log(NwLevel.TRACE, message, null); }
    public static void trace(Supplier<String> message, Throwable throwable) { log(NwLevel.TRACE, message, throwable); }
    public static void trace(String message) { log(NwLevel.TRACE, () -> message, null); }
    public static void verbose(Supplier<String> message) { log(NwLevel.VERBOSE, message, null); }
    public static void verbose(String message) { log(NwLevel.VERBOSE, () -> message, null); }
    public static void debug(Supplier<String> message) { log(NwLevel.DEBUG, message, null); }
    public static void debug(Supplier<String> message, Throwable throwable) { log(NwLevel.DEBUG, message, throwable); }
    public static void debug(String message) { log(NwLevel.DEBUG, () -> message, null); }
    public static void info(Supplier<String> message) { log(NwLevel.INFO, message, null); }
    public static void info(Supplier<String> message, Throwable throwable) { log(NwLevel.INFO, message, throwable); }
    public static void info(String message) { log(NwLevel.INFO, () -> message, null); }
    /**
     * STARTUP ranks above INFO, so start messages still show at the default level but not at
     * WARNING or ERROR.
     */
    public static void startup(String message) { log(NwLevel.STARTUP, () -> message, null); }
    public static void warning(Supplier<String> message) { log(NwLevel.WARNING, message, null); }
    public static void warning(Supplier<String> message, Throwable throwable) { log(NwLevel.WARNING, message, throwable); }
    public static void warning(String message) { log(NwLevel.WARNING, () -> message, null); }
    public static void warning(String message, Throwable throwable) { log(NwLevel.WARNING, () -> message, throwable); }
    public static void error(Supplier<String> message) { log(NwLevel.ERROR, message, null); }
    public static void error(Supplier<String> message, Throwable throwable) { log(NwLevel.ERROR, message, throwable); }
    public static void error(String message) { log(NwLevel.ERROR, () -> message, null); }
    public static void error(String message, Throwable throwable) { log(NwLevel.ERROR, () -> message, throwable); }
}
