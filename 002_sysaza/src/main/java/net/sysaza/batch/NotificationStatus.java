package net.sysaza.batch;

/**
 * The outcome a job's notification reports.
 */
public enum NotificationStatus {
    SUCCESS,
    WARNING,
    FAILED
}
