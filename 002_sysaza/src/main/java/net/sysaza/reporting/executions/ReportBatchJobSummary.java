/*
 * Summary texts for a report job, returned by toString. Success and failure both count as step 4
 * of 4, and termination by the user is unnumbered.
 */
package net.sysaza.reporting.executions;

public enum ReportBatchJobSummary {
    SUBMITTED("1 of 4 - Report submitted"),
    PROCESSING("2 of 4 - Running report"),
    EXPORTING_RESULTS("3 of 4 - Exporting report results"),
    SUCCESS("4 of 4 - Report success"),
    FAILED("4 of 4 - FAILURE"),
    TERMINATED("Terminated by user");
    private final String summaryMsg;
    ReportBatchJobSummary(String summaryMsg) {
        this.summaryMsg = summaryMsg;
    }

    @Override
    public String toString() {
        return summaryMsg;
    }
}
