package net.sysaza.reporting;

/**
 * Constants of report runs.
 */
public final class ReportingConstants {

    private ReportingConstants() {
    }

    /**
     * The start of the notification text sent when a report run ends.
     */
    public enum NotificationPrefix {
        FAILED("Report failed: "),
        COMPLETED("Report completed: ");

        private final String prefix;

        NotificationPrefix(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public String toString() {
            return prefix;
        }
    }
}
