/*
 * Runs one report execution inside a batch job and records the outcome on both the stored
 * execution and the job. execute loads the execution by id, saves the data mappings into its
 * parameters, removes the execution id from them and resolves the output locales. It then runs the
 * data logic block and one report run per locale, followed by post-report attachments and printer
 * adjustment when the job has no errors. updateResults marks the execution as stopped, failed or
 * successful, queues the matching business event and notifies the user; an exception thrown on the
 * way becomes one failure record instead. Subclasses supply the job bookkeeping hooks and the data
 * mappings.
 */
package net.sysaza.reporting.executions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.sysaza.batch.BatchJob;
import net.sysaza.batch.BatchJobError;
import net.sysaza.batch.BatchJobResults;
import net.sysaza.batch.BatchJobStatus;
import net.sysaza.businessevents.BusinessEvent;
import net.sysaza.businessevents.BusinessEventService;
import net.sysaza.dataaccess.workflow.transitions.WorkflowReportTransition;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.ReportUtilities;
import net.sysaza.reporting.ReportingConstants;
import net.sysaza.reporting.exceptions.NwReportingException;
import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportingErrorCode;
import net.sysaza.reporting.printeradjustment.ReportPrinterAdjustment;
import net.sysaza.reporting.printeradjustment.ReportPrinterAdjustmentExecutor;
import net.sysaza.reporting.types.Report;
import net.sysaza.reporting.types.ReportExecutionStatus;
import net.sysaza.utilities.NwDocumentUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwRuntimeException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public abstract class ReportExecutorBase {
    /**
     * Context passed into execute and used for every later lookup, update, commit and
     * notification.
     */
    protected NwContext nwUserCtx;
    /**
     * Null when running without a batch job; checkJobContext then treats the run as never stopped.
     */
    private BatchJob job;
    /**
     * Must be set by a subclass before execute, which rejects an empty value.
     */
    protected String reportExecutionId;
    /**
     * Replaced by the returned object after each saved update, so later steps read the latest
     * stored state.
     */
    protected ReportExecution reportExecution;
    /**
     * Cached by getReportRecord after the first lookup.
     */
    private Report reportRecord = null;
    /**
     * Created lazily by addToNotificationPayload and stays null if nothing is added; execute
     * passes it along with its failure notification.
     */
    private Document notificationPayload;
    /**
     * Local output files registered during the run; execute's finally block deletes them whether
     * or not the run failed.
     */
    private final List<String> tempFilesToDelete = new ArrayList<>();

    /**
     * Exceptions inside the try block are not rethrown but turned into one ReportBatchJobError,
     * which drives the failure path further down; a missing or unloadable execution is thrown
     * before that block and reaches the caller.
     */
    public void execute(NwContext nwUserCtx, @Nullable BatchJob job) {
        this.job = job;
        this.nwUserCtx = nwUserCtx;
        // Set before the id check, so the summary reads processing even when the checks that
        // follow throw.
        setJobSummary(ReportBatchJobSummary.PROCESSING.toString());
        if (StringUtils.isEmpty(reportExecutionId)) {
            throw new NwReportingRuntimeException(ReportingErrorCode.MISSING_REPORT_EXECUTION_ID);
        } else {
            // Loaded outside the try block, so a failure here skips the failure handling below.
            reportExecution = ReportBatchJobUtilities.getReportExecutionById(this.nwUserCtx, reportExecutionId);
        }
        ReportBatchJobError err = null;

        try {
            // Order matters: mappings are saved into the parameters first, then the execution id
            // is removed, and only then are locales resolved and the attachment handler built from
            // the updated parameters.
            insertDataMappings();
            restrictSecurityParameters();
            Set<Locale> outputLocales = getOutputLocales();
            ReportBusinessDataAttachmentHandler reportBusinessDataAttachmentHandler =
                    new ReportBusinessDataAttachmentHandler(reportExecution.getReportParametersDoc(),
                                                            reportExecutionId,
                                                            outputLocales);

            // When the pre-report attachment step returns true, the logic block and report runs
            // are skipped, but the status check, post-processing and result update still run.
            if (!reportBusinessDataAttachmentHandler.processPreReportAttachment(this.nwUserCtx)) {
                executeLogicBlock();
                // Example: with output locales en-US and de-DE the report runs twice, each time
                // with that locale's country, language and tag written into the parameters and the
                // context first.
                for (Locale outputLocale : outputLocales) {
                    // The output locale is passed to the report through a context property
                    this.nwUserCtx.setProperty("ReportLocale", outputLocale);
                    reportExecution.addParameter("LoggedInUserAttribute_CountryCode", outputLocale.getCountry());
                    reportExecution.addParameter("LoggedInUserAttribute_LanguageCode", outputLocale.getLanguage());
                    reportExecution.addParameter("ReportLocale", outputLocale.toLanguageTag());
                    // Once the job is stopped, the remaining locales are skipped; updateResults
                    // records the stop afterwards.
                    if (checkJobContext()) {
                        // The base output file name is derived per locale, using the locale's
                        // language tag along with the report version, app name, execution id and
                        // report name.
                        String baseOutputFileName =
                                ReportBatchJobUtilities.getS3FileName(this.nwUserCtx,
                                                                      reportExecution.getReportVersion(),
                                                                      reportExecution.getReportAppName(),
                                                                      reportExecutionId,
                                                                      reportExecution.getReportName(),
                                                                      outputLocale.toLanguageTag());
                        new ReportLibraryRunner(this, this.nwUserCtx, baseOutputFileName).runReport();
                    }
                }
            }
            // Attachments and printer adjustment run only while the job is still live and has
            // recorded no errors.
            if (checkReportStatus()) {
                reportBusinessDataAttachmentHandler.processPostReportAttachment(this.nwUserCtx);
                processPrinterAdjustment();
            }
            updateResults();
            // Reached only when every step above succeeded; if anything throws, this commit is
            // skipped and the failure path commits its own changes.
            this.nwUserCtx.commit();


        } catch (NwReportingException | NwReportingRuntimeException ex) {
            // Falls back to the localized unknown-error message when the exception carries no
            // message.
            String message =
                    Objects.requireNonNullElse(ex.getMessage(),
                                               ReportingErrorCode.UNKNOWN_REPORT_EXECUTION_ERROR.getErrorMessage(
                                                       this.nwUserCtx.getLocale()));
            err = new ReportBatchJobError(message,
                                          ex,
                                          Collections.singletonList(new Document("Empty description",
                                                                                 "The exception given had an empty error description")));
        } catch (NwException | NwRuntimeException ex) {
            // Other platform exceptions are reported with the generic message only, with the
            // exception kept on the error.
            err = new ReportBatchJobError(ReportingErrorCode.UNKNOWN_REPORT_EXECUTION_ERROR.getErrorMessage(
                    this.nwUserCtx.getLocale()),
                                          ex,
                                          null);
        } catch (Exception ex) {
            // Only this branch logs the exception at this point; all three branches produce the
            // same kind of job error.
            NwServerLogger.error(() -> "Exception in ReportBatchJob", ex);
            err = new ReportBatchJobError(ReportingErrorCode.UNKNOWN_REPORT_EXECUTION_ERROR.getErrorMessage(
                    this.nwUserCtx.getLocale()),
                                          ex,
                                          null);
        } finally {
            // Runs on success and failure alike, so files registered through addTempFileToDelete
            // are removed before any failure status is written.
            ReportBatchJobUtilities.deleteLocalFileOutput(tempFilesToDelete);
        }

        // err is set only by the catch blocks, so this path handles runs that threw.
        if (err != null) {
            ReportExecution.ReportExecutionBuilder execBuilder = new ReportExecution.ReportExecutionBuilder();
            // The post-processing table and id are copied into the patch; updateReportStatus reads
            // them back after saving to decide whether to fire the failed workflow transition.
            execBuilder.setPatchMode(true)
                       .setErrorMessage(err.toString())
                       .setReportExecutionStatus(ReportExecutionStatus.FAILURE)
                       .setPostProcessingTable(reportExecution.getPostProcessingTable())
                       .setPostProcessingNwId(reportExecution.getPostProcessingNwId());
            updateReportStatus(execBuilder.build(), err, null);
            // Queued before the commit so the fail event is included in it; a commit failure is
            // only logged, and the user is still notified.
            queueFailEvent();
            try {
                this.nwUserCtx.commit();
            } catch (NwException ex) {
                NwServerLogger.error(() -> "Error committing context - failure business event was not able to be sent: " +
                                           ex.getMessage(), ex);
            }
            String errMsg = err.getExceptionMessage();
            try {
                // Unlike the notifications in updateResults, this one carries the exception
                // message and the collected notification payload.
                ReportExecution.sendNotification(this.nwUserCtx,
                                                 this.nwUserCtx.getZoneData()
                                                               .getClientURL(),
                                                 reportExecution,
                                                 ReportingConstants.NotificationPrefix.FAILED.toString(),
                                                 errMsg,
                                                 notificationPayload);
            } catch (NwException ex) {
                NwServerLogger.error(() -> "Error sending report error message to user: " + errMsg, ex);
            }
        }
    }

    /**
     * Removes the execution id from the parameters and saves the reduced set right away; because
     * it runs after insertDataMappings, a ReportExecutionId key supplied through the data mappings
     * is removed as well.
     */
    void restrictSecurityParameters() {
        reportExecution.getReportParameters().remove("ReportExecutionId");
        ReportExecution.ReportExecutionBuilder execBuilder = new ReportExecution.ReportExecutionBuilder()
                .setPatchMode(true)
                .setReportParameters(reportExecution.getReportParameters());
        reportExecution = reportExecution.updateStatus(execBuilder.build(), nwUserCtx);
    }

    /**
     * ReportUtilities resolves and saves the output locales, the returned execution is kept, and
     * each stored language tag is converted to a Locale, with duplicates collapsing in the set.
     */
    private Set<Locale> getOutputLocales() throws NwException {
        reportExecution = ReportUtilities.updateExecutionWithOutputLocales(nwUserCtx,
                                                                           reportExecution,
                                                                           reportExecution.getReportParametersDoc(),
                                                                           reportExecution.getReportExecRequest());
        
        return reportExecution.getReportLocales().stream().map(Locale::forLanguageTag).collect(Collectors.toSet());
    }

    /**
     * Gives the logic block a stop check and a progress callback, so it can notice a stopped job
     * and report progress while it runs; the returned execution replaces the field.
     */
    private void executeLogicBlock() throws NwException {
        reportExecution = ReportDataLogicBlockHandler.processReportDataLogicBlock(nwUserCtx,
                                                                                 reportExecution,
                                                                                 () -> !checkJobContext(),
                                                                                 this::setJobProgress);
    }

    /**
     * False for a stopped job; otherwise true only when the job has recorded no errors.
     */
    private boolean checkReportStatus() {
        if (!checkJobContext()) {
            return false;
        }

        // TODO Make a better check in the Step code to ensure that the report ran successfully.
        List<ReportBatchJobError> errors = NwDocumentUtils.safeTypeList(getJobErrors(), ReportBatchJobError.class);
        return errors.isEmpty();
    }

    /**
     * Explicit offsets in the parameters win, and a missing axis defaults to 0.0; for example,
     * only ReportAdjustmentOffsetX = 2 gives a request of (2.0, 0.0). Without either key, the
     * request comes from a lookup by report name, and a null result means no adjustment is run.
     */
    private void processPrinterAdjustment() {
        // Detect Printer Adjustment parameters
        ReportPrinterAdjustment.ReportPrinterAdjustmentRequest printerAdjustmentRequest;
        if (reportExecution.getReportParameters().containsKey("ReportAdjustmentOffsetX")
            || reportExecution.getReportParameters().containsKey("ReportAdjustmentOffsetY")) {
            printerAdjustmentRequest =
                    new ReportPrinterAdjustment.ReportPrinterAdjustmentRequest(reportExecutionId,
                                                                               ((Number) reportExecution.getReportParametersDoc()
                                                                                                        .getOrDefault(
                                                                                                                "ReportAdjustmentOffsetX",
                                                                                                                0.0)).doubleValue(),
                                                                               ((Number) reportExecution.getReportParametersDoc()
                                                                                                        .getOrDefault(
                                                                                                                "ReportAdjustmentOffsetY",
                                                                                                                0.0)).doubleValue());
        } else {
            printerAdjustmentRequest =
                    ReportBatchJobUtilities.queryMostRecentReportExecutionForPrinterAdjustments(nwUserCtx,
                                                                                                reportExecution.getReportName(),
                                                                                                reportExecutionId);
        }
        if (printerAdjustmentRequest != null) {
            printerAdjustmentRequest.setReportAppName(reportExecution.getReportAppName());
            printerAdjustmentRequest.setReportName(reportExecution.getReportName());
            String printerAdjustmentId =
                    ReportPrinterAdjustmentExecutor.executeFromReportBatchJob(nwUserCtx, printerAdjustmentRequest);

            ReportExecution updatedReportExecution =
                    new ReportExecution.ReportExecutionBuilder().setPrinterAdjustmentId(printerAdjustmentId)
                                                                .setPatchMode(true)
                                                                .build();
            // Saves only the new printer adjustment id as a patch.
            updateStatus(updatedReportExecution, nwUserCtx);
        }
    }

    /**
     * Picks one of three outcomes in order: stopped job, recorded job errors, or success. Each
     * sets the progress text, saves the status and notifies the user; the first two return early.
     */
    private void updateResults() throws NwException {
        String clientUrl = nwUserCtx.getZoneData().getClientURL();

        // The stopped case queues no business event but passes an error to updateReportStatus, so
        // the failed workflow transition can fire.
        if (!checkJobContext()) {
            setJobProgress("Terminated");
            ReportExecution.ReportExecutionBuilder execBuilder = new ReportExecution.ReportExecutionBuilder();
            execBuilder.setPatchMode(true)
                       .setErrorMessage(ReportingErrorCode.REPORT_TERMINATED_BY_USER.getErrorMessage(nwUserCtx.getLocale()))
                       .setReportExecutionStatus(ReportExecutionStatus.STOPPED)
                       .setPostProcessingTable(reportExecution.getPostProcessingTable())
                       .setPostProcessingNwId(reportExecution.getPostProcessingNwId());
            ReportBatchJobError
                    err = new ReportBatchJobError(ReportingErrorCode.REPORT_TERMINATED_BY_USER.getErrorMessage(nwUserCtx.getLocale()),
                                                  null,
                                                  List.of(new Document("ReportExecutionId", reportExecutionId)));
            updateReportStatus(execBuilder.build(), err, null);
            ReportExecution.sendNotification(nwUserCtx,
                                             clientUrl,
                                             reportExecution,
                                             ReportingConstants.NotificationPrefix.FAILED.toString(),
                                             reportExecution.generateTextSummary());
            return;
        }
        // Any error already on the job turns the run into a failure, and all of them are stored as
        // the execution's error message in JSON form.
        List<ReportBatchJobError> errors = NwDocumentUtils.safeTypeList(getJobErrors(), ReportBatchJobError.class);

        if (!errors.isEmpty()) {
            setJobProgress("Error");
            ReportExecution.ReportExecutionBuilder changesBuilder = new ReportExecution.ReportExecutionBuilder()
                    .setPatchMode(true)
                    .setReportExecutionStatus(ReportExecutionStatus.FAILURE)
                    .setErrorMessage(NwDocumentUtils.docListToJson(errors.stream()
                                                                         .map(doc -> {
                                                                             try {
                                                                                 // A conversion failure is rethrown unchecked so it
                                                                                 // can leave the stream lambda; execute catches it as
                                                                                 // a reporting error.
                                                                                 return NwDataUtils.objectToDocument(doc);
                                                                             } catch (NwSysDataUtilsException ex) {
                                                                                 throw new NwReportingRuntimeException(
                                                                                         ex,
                                                                                         ReportingErrorCode.UNKNOWN_REPORT_EXECUTION_ERROR);
                                                                             }
                                                                         })
                                                                         .collect(Collectors.toList())));
            // Neither an error nor results are passed here, so updateReportStatus fires no
            // workflow transition on this path.
            updateReportStatus(changesBuilder.build(), null, null);
            queueFailEvent();
            ReportExecution.sendNotification(nwUserCtx,
                                             clientUrl,
                                             reportExecution,
                                             ReportingConstants.NotificationPrefix.FAILED.toString(),
                                             reportExecution.generateTextSummary());
            return;
        }

        setJobProgress("Completed");
        // Built from the execution as it stands after the report runs and printer adjustment.
        ReportBatchJobResults results = new ReportBatchJobResults(ReportExecutionStatus.SUCCESS, reportExecutionId,
                                                                  reportExecution.getReportName(),
                                                                  reportExecution.getReportAppName(),
                                                                  reportExecution.getReportAppTitle(),
                                                                  reportExecution.getReportVersion(),
                                                                  reportExecution.getZnwReportDetail());

        ReportExecution.ReportExecutionBuilder execBuilder = new ReportExecution.ReportExecutionBuilder();
        execBuilder.setPatchMode(true)
                   .setReportExecutionStatus(ReportExecutionStatus.SUCCESS)
                   .setPostProcessingTable(reportExecution.getPostProcessingTable())
                   .setPostProcessingNwId(reportExecution.getPostProcessingNwId());
        // Passing results stores them on the job and fires the successful workflow transition.
        updateReportStatus(execBuilder.build(), null, results);

        queueSuccessEvent();

        // Completed notifications are sent without a summary text.
        ReportExecution.sendNotification(nwUserCtx,
                                         clientUrl,
                                         reportExecution,
                                         ReportingConstants.NotificationPrefix.COMPLETED.toString(),
                                         null);
    }

    /**
     * Saves a patch and keeps the returned execution; unlike updateReportStatus, it leaves the job
     * summary and status untouched and lets update errors propagate.
     */
    void updateStatus(ReportExecution reportExec, NwContext nwUserCtx) {
        reportExecution = reportExecution.updateStatus(reportExec, nwUserCtx);
    }

    /**
     * Maps the status to a job summary, saves the patch, applies the error or results along with
     * the matching workflow transition, and finally sets the job status. An update failure is
     * recorded as a job error rather than thrown, so the remaining steps run against the previous
     * execution state.
     */
    void updateReportStatus(@NonNull ReportExecution reportExec,
                            @Nullable ReportBatchJobError errorToAdd,
                            @Nullable ReportBatchJobResults results) {
        // A status outside these three, or null, leaves the summary unchanged.
        if (reportExec.getReportExecutionStatus() == ReportExecutionStatus.SUCCESS) {
            setJobSummary(ReportBatchJobSummary.SUCCESS.toString());
        } else if (reportExec.getReportExecutionStatus() == ReportExecutionStatus.FAILURE) {
            setJobSummary(ReportBatchJobSummary.FAILED.toString());
        } else if (reportExec.getReportExecutionStatus() == ReportExecutionStatus.STOPPED) {
            setJobSummary(ReportBatchJobSummary.TERMINATED.toString());
        }

        try {
            reportExecution = reportExecution.updateStatus(reportExec, nwUserCtx);
        } catch (NwReportingRuntimeException ex) {
            ReportBatchJobError err = new ReportBatchJobError(ReportingErrorCode.UNKNOWN_REPORT_EXECUTION_ERROR.getErrorMessage(
                    nwUserCtx.getLocale()),
                                                              ex,
                                                              null);
            addJobError(err);
        }
        String businessDataTable = reportExecution.getPostProcessingTable();
        String businessDataNwId = reportExecution.getPostProcessingNwId();

        // The transition runs only when both the post-processing table and id are non-empty;
        // errorToAdd gives a failed transition and results a successful one.
        if (errorToAdd != null) {
            addJobError(errorToAdd);
            final boolean REPORT_SUCCESS = false;
            if (!StringUtils.isAnyEmpty(businessDataTable, businessDataNwId)) {
                WorkflowReportTransition.executeReportTransition(nwUserCtx,
                                                                 businessDataTable,
                                                                 businessDataNwId,
                                                                 reportExecutionId,
                                                                 REPORT_SUCCESS);
            }
        }
        if (results != null) {
            setJobResults(results);
            final boolean REPORT_SUCCESS = true;
            if (!StringUtils.isAnyEmpty(businessDataTable, businessDataNwId)) {
                WorkflowReportTransition.executeReportTransition(nwUserCtx,
                                                                 businessDataTable,
                                                                 businessDataNwId,
                                                                 reportExecutionId,
                                                                 REPORT_SUCCESS);
            }
        }
        // A patch without a status leaves the job status as it was.
        if (reportExec.getReportExecutionStatus() != null) {
            setJobStatus(ReportBatchJobUtilities.toBatchJobStatus(reportExec.getReportExecutionStatus()));
        }
    }

    /**
     * Queues the request's success event if one is configured; with none configured, nothing
     * happens.
     */
    private void queueSuccessEvent() {
        Optional.ofNullable(reportExecution.getReportExecRequest().getSuccessEvent()).ifPresent(event -> {
            NwServerLogger.debug(() -> "ReportExecution [" + reportExecutionId + "] succeeded, sending event [" +
                                       event.getName() + "]");
            queueEvent(event);
        });
    }

    /**
     * Queues the request's fail event if one is configured; with none configured, nothing happens.
     */
    private void queueFailEvent() {
        Optional.ofNullable(reportExecution.getReportExecRequest().getFailEvent()).ifPresent(event -> {
            NwServerLogger.debug(() -> "ReportExecution [" + reportExecutionId + "] failed, sending event [" +
                                       event.getName() + "]");
            queueEvent(event);
        });
    }

    /**
     * Stamps the execution id into the event payload when there is one. A queueing failure is
     * logged and added as a job error instead of being thrown.
     */
    private void queueEvent(@NonNull BusinessEvent event) {
        Optional.ofNullable(event.getPayload())
                .ifPresent(doc -> doc.put("ReportExecutionId", reportExecutionId));
        try {
            BusinessEventService.getService().queueBusinessEvent(nwUserCtx, event);
        } catch (NwRuntimeException e) {
            String eventErrorMessage =
                    ReportingErrorCode.ERROR_QUEUEING_BUSINESS_EVENT.getErrorMessage(nwUserCtx.getLocale(),
                                                                                     event.getName());
            NwServerLogger.warning(() -> eventErrorMessage, e);
            addJobError(new ReportBatchJobError(eventErrorMessage, e, null));
        }
    }

    /**
     * Adds the data mappings to the report parameters of the ReportExecution and saves them, so they are
     * available before the report data logic block runs.
     */
    protected void insertDataMappings() {
        // An empty mappings document means nothing is saved.
        Document reportDataMappings = getDataMappingsDoc();

        if (reportDataMappings.isEmpty()) {
            return;
        }

        // Each mapping is added as a report parameter, and the whole parameter set is then saved
        // in one patch.
        reportDataMappings.forEach((k, v) -> {
            reportExecution.addParameter(k, v);
        });

        ReportExecution.ReportExecutionBuilder execBuilder = new ReportExecution.ReportExecutionBuilder()
                .setPatchMode(true)
                .setReportParameters(reportExecution.getReportParameters());
        reportExecution = reportExecution.updateStatus(execBuilder.build(), nwUserCtx);
    }


    /**
     * Loads the report record by the execution's report name once and caches it; a lookup failure
     * becomes a runtime reporting error.
     */
    @NonNull
    Report getReportRecord() {
        if (reportRecord == null) {
            if (reportExecution == null) {
                throw new NwReportingRuntimeException(ReportingErrorCode.REPORT_EXECUTION_NULL);
            }
            try {
                reportRecord = ReportExecution.getReportRecord(nwUserCtx, reportExecution.getReportName());
            } catch (NwException ex) {
                throw new NwReportingRuntimeException(ex, true, ReportingErrorCode.ERROR_DURING_EXECUTION);
            }
        }
        return reportRecord;
    }

    /**
     * Returns the report named by the ReportLayoutTextTL parameter, or null when that parameter is
     * absent or empty; a name that matches no report throws REPORT_LAYOUT_NOT_FOUND.
     */
    public @Nullable Report getAlternateLayout() throws NwReportingRuntimeException {
        String layoutName = "";
        // The parameter map is checked for null before its document is read.
        if (reportExecution != null && reportExecution.getReportParameters() != null &&
            StringUtils.isNotEmpty(reportExecution.getReportParametersDoc().get("ReportLayoutTextTL", ""))) {
            try {
                layoutName = reportExecution.getReportParametersDoc().getString("ReportLayoutTextTL");
                Report foundReport = ReportUtilities.queryReportByLayoutName(nwUserCtx, layoutName);
                if (foundReport == null) {
                    throw new NwReportingRuntimeException(ReportingErrorCode.REPORT_LAYOUT_NOT_FOUND, layoutName);
                }
                return foundReport;
            } catch (NwException ex) {
                NwServerLogger.error("Error while fetching Report by Layout Name: " + layoutName, ex);
                throw new NwReportingRuntimeException(ReportingErrorCode.ERROR_FETCHING_REPORT_LAYOUT, layoutName);
            }
        }
        return null;
    }

    /**
     * Creates the payload on first use; a repeated key replaces its earlier value.
     */
    void addToNotificationPayload(String key, Object value) {
        notificationPayload = Objects.requireNonNullElseGet(notificationPayload, Document::new);
        notificationPayload.put(key, value);
    }

    /**
     * True means keep going; with no job attached, the run can never be stopped from here.
     */
    public boolean checkJobContext() {
        if (job == null) {
            return true;
        }
        return job.checkJobContext();
    }

    void addTempFileToDelete(String file) {
        tempFilesToDelete.add(file);
    }

    public String getReportExecutionId() {
        return reportExecutionId;
    }

    public ReportExecution getReportExecution() {
        return reportExecution;
    }

    public Document getNotificationPayload() {
        return notificationPayload;
    }

    /**
     * Hooks implemented by the job-specific subclass; execute and the status methods call them to
     * mirror the execution's state onto the job.
     */
    public abstract void setJobSummary(String summary);

    public abstract void setJobProgress(String progress);

    public abstract void addJobError(@NonNull BatchJobError error);

    public abstract void setJobStatus(@NonNull BatchJobStatus status);

    public abstract void setJobResults(@Nullable BatchJobResults results);

    /**
     * Read by checkReportStatus and updateResults to decide whether the run failed.
     */
    public abstract List<BatchJobError> getJobErrors();

    /**
     * Source of the mappings inserted at the start of execute; it is checked with isEmpty, so it
     * must not return null.
     */
    public abstract Document getDataMappingsDoc();
}
