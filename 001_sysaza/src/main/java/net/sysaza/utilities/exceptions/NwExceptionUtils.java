package net.sysaza.utilities.exceptions;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message lookup and stack trace formatting for exceptions.
 */
public final class NwExceptionUtils {

    private NwExceptionUtils() {
    }

    /**
     * The bundle's text for the key with {0}, {1}... filled in; the key followed by the arguments
     * when the bundle or the key is missing.
     */
    public static String getLocalizedErrorMessage(Locale locale, String bundleName, String key, String... args) {
        try {
            Locale messageLocale = locale == null ? Locale.getDefault() : locale;
            String pattern = ResourceBundle.getBundle(bundleName, messageLocale).getString(key);
            return new MessageFormat(pattern, messageLocale).format(args == null ? new Object[0] : args);
        } catch (MissingResourceException | NullPointerException ex) {
            StringBuilder text = new StringBuilder(key);
            if (args != null && args.length > 0) {
                text.append(": ").append(String.join(", ", Arrays.stream(args).map(String::valueOf).toArray(String[]::new)));
            }
            return text.toString();
        }
    }

    /**
     * One line for the throwable and one for each frame, then the same for each cause.
     */
    public static List<String> prettyStackTrace(Throwable throwable) {
        List<String> lines = new ArrayList<>();
        Throwable current = throwable;
        while (current != null) {
            lines.add((current == throwable ? "" : "Caused by: ") + current);
            for (StackTraceElement element : current.getStackTrace()) {
                lines.add("    at " + element);
            }
            current = current.getCause() == current ? null : current.getCause();
        }
        return lines;
    }
}
