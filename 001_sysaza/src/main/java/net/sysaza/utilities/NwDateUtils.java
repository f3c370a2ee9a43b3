package net.sysaza.utilities;

import java.sql.Timestamp;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * ISO date-times as the platform stores them: UTC with milliseconds, readable by
 * ZonedDateTime.parse.
 */
public final class NwDateUtils {

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    private NwDateUtils() {
    }

    public static String toISODateTime(Timestamp timestamp) {
        return timestamp == null ? null : toISODateTime(timestamp.toInstant().atZone(ZoneOffset.UTC));
    }

    public static String toISODateTime(ZonedDateTime dateTime) {
        return dateTime == null ? null : ISO.format(dateTime.withZoneSameInstant(ZoneOffset.UTC));
    }

    /**
     * Any ISO date-time text in the platform's form; null for a null or blank text.
     */
    public static String toISODateTime(String isoDateTime) {
        return toISODateTime(toZonedDateTime(isoDateTime));
    }

    public static String toISODateTimeNow() {
        return toISODateTime(ZonedDateTime.now());
    }

    /**
     * Null for a null or blank text.
     */
    public static ZonedDateTime toZonedDateTime(String isoDateTime) {
        return isoDateTime == null || isoDateTime.isBlank() ? null : ZonedDateTime.parse(isoDateTime);
    }
}
