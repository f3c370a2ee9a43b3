package net.sysaza.reporting.types;

/**
 * The states of a report execution. The first four are queued or active; the last three end it.
 */
public enum ReportExecutionStatus {
    SUBMITTED,
    PENDING_PRE_REPORT,
    PENDING,
    PENDING_POST_REPORT,
    FAILURE,
    SUCCESS,
    STOPPED;

    public boolean isSuccess() {
        return this == SUCCESS;
    }

    public boolean isQueuedOrActive() {
        return this == SUBMITTED || this == PENDING_PRE_REPORT || this == PENDING || this == PENDING_POST_REPORT;
    }
}
