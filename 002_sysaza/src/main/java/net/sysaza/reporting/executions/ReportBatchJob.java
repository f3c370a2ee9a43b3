/*
 * Runs a report as a serial batch job by handing the work to a ReportBatchJobExecutor built from
 * the job context. execute stores the user context before delegating. handleThrowable uses that
 * stored context to decide whether it can record a localized failure on the job or must fall back
 * to the superclass. The notification methods read the summary and details from the executor's
 * report execution, and log identifying context and throw if there is none.
 */
package net.sysaza.reporting.executions;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobStatus;
import net.sysaza.batch.SerialBatchJob;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportingErrorCode;
import net.sysaza.utilities.NwServerLogger;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Executes a Report
 */
public final class ReportBatchJob extends SerialBatchJob {

  /**
   * 3,600,000 ms. The limits below are multiples of it and stay within int range; six hours is
   * 21,600,000.
   */
  private static final int ONE_HOUR_IN_MS = 3600000;

  /**
   * Null until execute runs, and handleThrowable branches on it.
   */
  private NwContext nwUserCtx;

  /**
     * 6 hours.
     */
  static final int REPORT_EXECUTION_TIMEOUT_MS = 6 * ONE_HOUR_IN_MS;

    /**
     * 1 hour
     */
    static final int REPORT_EXPORT_TIMEOUT_MS = ONE_HOUR_IN_MS;

    private final ReportExecutorBase reportExecutor;

    ReportBatchJob(@NonNull BatchJobContext jobContext) {
        super(jobContext);
        this.reportExecutor = new ReportBatchJobExecutor(jobContext);
    }

    @Override
    public @NonNull String getNotificationMessage(final NwContext nwContext) {
        // Tenant, zone, user, execution id and payload are logged before
        // ERROR_GETTING_NOTIFICATION is thrown, so the failed lookup can be matched to its job.
        if (reportExecutor.getReportExecution() == null) {
            Document logDoc = new Document();
            logDoc.put("tenant", nwContext.getTenant());
            logDoc.put("zone", nwContext.getZone());
            logDoc.put("user", nwContext.getUser());
            logDoc.put("reportExecutionID", reportExecutor.getReportExecutionId());
            logDoc.put("notificationPayload", reportExecutor.getNotificationPayload());
            NwServerLogger.error(() -> "Error getting notification summary from report execution: " + logDoc.toJson());
            throw new NwReportingRuntimeException(ReportingErrorCode.ERROR_GETTING_NOTIFICATION);
        }

        return reportExecutor.getReportExecution().getNotificationSummary();
    }

    @Override
    public @NonNull String getNotificationDetails(@NonNull final NwContext nwContext) {
        // Same guard as in getNotificationMessage, with its own error code for the details.
        if (reportExecutor.getReportExecution() == null) {
            Document logDoc = new Document();
            logDoc.put("tenant", nwContext.getTenant());
            logDoc.put("zone", nwContext.getZone());
            logDoc.put("user", nwContext.getUser());
            logDoc.put("reportExecutionID", reportExecutor.getReportExecutionId());
            logDoc.put("notificationPayload", reportExecutor.getNotificationPayload());
            NwServerLogger.error(() -> "Error getting notification details from report execution: " + logDoc.toJson());
            throw new NwReportingRuntimeException(ReportingErrorCode.ERROR_GETTING_NOTIFICATION_DETAILS);
        }

        return reportExecutor.getReportExecution().getNotificationDetails();
    }

    /**
     * Executes the requested report.
     */
    @Override
    public void execute(@NonNull final NwContext nwUserContext) {
        // Stored before delegation so that a throwable raised during execution can be reported in
        // this user's locale.
        nwUserCtx = nwUserContext;
        reportExecutor.execute(nwUserCtx, this);
    }

    @Override
    public void handleThrowable(@NonNull final Throwable ex) {

        // A non-null context means execute was entered, so the job is marked FAILED and given a
        // ReportBatchJobError. Its description is the UNKNOWN_REPORT_EXECUTION_ERROR message in
        // the user's locale, with no context list.
        if (nwUserCtx != null) {
            // Record the failure on the job context.
            final BatchJobContext jobContext = getJobContext();
            jobContext.setStatus(BatchJobStatus.FAILED);
            jobContext.addError(
                new ReportBatchJobError(
                    ReportingErrorCode.UNKNOWN_REPORT_EXECUTION_ERROR.getErrorMessage(nwUserCtx.getLocale()),
                    ex,
                    null));
        } else {
            // No user context to use, staying high-level.
            NwServerLogger.info(() -> "No user context provided to proceed with Report Batch Job execution.", ex);
            super.handleThrowable(ex);
        }
    }

    void addToNotificationPayload(String key, Object value) {
        reportExecutor.addToNotificationPayload(key, value);
    }
}
