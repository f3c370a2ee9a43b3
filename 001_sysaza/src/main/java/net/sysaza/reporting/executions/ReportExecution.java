/*
 * Represents one stored report run whose column values sit in a ReportExecutionBuilder; they are
 * read through getters and also written in place by the parameter methods. updateStatus fetches
 * the stored row through NateService, writes the patch's fields over its data and saves it. It
 * then builds a new ReportExecution from this one's values with the same changes.
 * getReportExecRequest turns the values back into the request the run was made from, and
 * sendNotification logs a summary line for the requesting user.
 */
package net.sysaza.reporting.executions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sysaza.businessevents.BusinessEvent;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.ReportDbConstants;
import net.sysaza.reporting.ReportUtilities;
import net.sysaza.reporting.api.types.ReportOutputType;
import net.sysaza.reporting.exceptions.NwReportingException;
import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportingErrorCode;
import net.sysaza.reporting.types.Report;
import net.sysaza.reporting.types.ReportExecutionStatus;
import net.sysaza.reporting.types.ZnwReportDetail;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * A loaded row of the ReportExecutions table. updateStatus saves the fields set on a patch and
 * returns a new copy; the copy in hand is never changed by a save.
 */
public class ReportExecution extends ReportExecutionBase {

    /**
     * Shared with the builder that made it: later setter calls on that builder change this
     * execution, and getReportParametersDoc writes into it.
     */
    private final ReportExecutionBuilder values;

    ReportExecution(ReportExecutionBuilder values) {
        super(values.reportExecutionId);
        this.values = values;
    }

    /**
     * Delegates to ReportBatchJobUtilities with the arguments in that method's order.
     */
    public static ReportExecution getReportExecutionById(String reportExecutionId, NwContext nwCtx) throws NwException {
        return ReportBatchJobUtilities.getReportExecutionById(nwCtx, reportExecutionId);
    }

    /**
     * The Reports record of that name; a missing one is an error.
     */
    public static Report getReportRecord(NwContext nwCtx, String reportName) throws NwException {
        // Looks the report up by name through ReportUtilities, so this method never returns null.
        Report report = ReportUtilities.queryReportByName(nwCtx, reportName);
        if (report == null) {
            // The missing record is reported under the MISSING_JRXML code, with the name as its
            // argument.
            throw new NwReportingException(ReportingErrorCode.MISSING_JRXML, reportName);
        }
        return report;
    }

    public static void sendNotification(NwContext nwCtx, String clientUrl, ReportExecution reportExecution, String prefix,
                                        String message) throws NwException {
        sendNotification(nwCtx, clientUrl, reportExecution, prefix, message, null);
    }

    /**
     * Notifies the user who asked for the run (unless the request turned notifications off). The
     * notification goes to the server log.
     */
    public static void sendNotification(NwContext nwCtx, String clientUrl, ReportExecution reportExecution, String prefix,
                                        String message, Document payload) throws NwException {
        // A null execution sends nothing; a null showNotifications counts as on.
        if (reportExecution == null || Boolean.FALSE.equals(reportExecution.values.showNotifications)) {
            return;
        }
        // For example prefix "Run: ", title "Sales" and message "ready" give "Run: Report Sales
        // <status> ready"; a null message adds nothing.
        String text = prefix + reportExecution.getNotificationSummary() + (message == null ? "" : " " + message);
        NwServerLogger.info(() -> "Notification to " + nwCtx.getUser() + " (" + clientUrl + "): " + text
                                  + (payload == null ? "" : " " + payload.toJson()));
    }

    /**
     * Saves the fields set on the patch onto the stored row and returns this execution with them
     * applied.
     */
    public ReportExecution updateStatus(ReportExecution patch, NwContext nwCtx) {
        try {
            // The patch's fields as a document; nwId is removed so the patch cannot change which
            // row is written or put its id into the data.
            Document changes = NwDataUtils.objectToDocument(patch.values);
            changes.remove("nwId");
            NateService nate = NateService.getService();
            Document stored;
            // The stored row is read again before writing, so its fields that the patch leaves out
            // keep their saved values; the result set is closed before the update runs.
            try (ResultSet resultSet = nate.createIdentityFetchOperation(nwCtx, ReportDbConstants.REPORT_EXECUTIONS_TABLE,
                                                                         reportExecutionId, null, false).execute()) {
                if (!resultSet.hasNext()) {
                    // No stored row means the execution is gone; the error names the id, tenant
                    // and user.
                    throw new NwReportingRuntimeException(ReportingErrorCode.MISSING_REPORT_EXECUTION, reportExecutionId,
                                                          nwCtx.getTenant(), nwCtx.getUser());
                }
                stored = resultSet.next().getDataDocument();
            }
            // Patch values win over stored ones key by key; keys found only in the stored data
            // stay.
            stored.putAll(changes);
            nate.createUpdateOperation(nwCtx, new NateRecord.Builder().table(ReportDbConstants.REPORT_EXECUTIONS_TABLE)
                                                                      .nwId(reportExecutionId)
                                                                      .dataDocument(stored)
                                                                      .build()).execute();
            // The returned copy is built from this object's values plus the same changes, not from
            // the stored row, so fields that others changed since this copy was loaded are not
            // picked up.
            Document merged = NwDataUtils.objectToDocument(values);
            merged.putAll(changes);
            return NwDataUtils.documentToObject(ReportExecutionBuilder.class, merged).build();
        } catch (NwException ex) {
            // Failures of the fetch or update come back unchecked, with the messages in the
            // context's locale.
            throw new NwReportingRuntimeException(ex, ReportingErrorCode.ERROR_QUERYING_REPORT_EXECUTION,
                                                  ex.getMessageList(nwCtx.getLocale()).toString());
        }
    }

    /**
     * The request the execution was made from; never null.
     */
    public ReportExecRequest getReportExecRequest() {
        // Each field refers to the same object as this execution's, so lists and documents are
        // shared, not copied; the parameters come through getReportParametersDoc and are never
        // null.
        ReportExecRequestBuilder request = new ReportExecRequestBuilder();
        request.reportName = values.reportName;
        request.reportVersion = values.reportVersion;
        request.reportAppName = values.reportAppName;
        request.reportAppTitle = values.reportAppTitle;
        request.reportParameters = getReportParametersDoc();
        request.reportExportFormats = values.reportExportFormats;
        request.showNotifications = values.showNotifications;
        request.reportLocales = values.reportLocales;
        request.previewJson = values.previewJson;
        request.successEvent = values.successEvent;
        request.failEvent = values.failEvent;
        return request.build();
    }

    /**
     * The parameters the report runs with; the same map as getReportParametersDoc.
     */
    public Map<String, Object> getReportParameters() {
        // This is the same Document object, so changes through the returned map show in
        // getReportParametersDoc.
        return getReportParametersDoc();
    }

    public Document getReportParametersDoc() {
        // A missing parameter document is created and kept in values, so additions through
        // addParameter stay with this execution and are seen by later getReportExecRequest calls.
        if (values.reportParameters == null) {
            values.reportParameters = new Document();
        }
        return values.reportParameters;
    }

    public void addParameter(String key, Object value) {
        // The value becomes part of this execution's values, and so of the copy updateStatus
        // returns, but updateStatus saves only what the patch holds.
        getReportParametersDoc().put(key, value);
    }

    /**
     * The parameters are passed to the report as stored (JSON types), so there is nothing to
     * convert.
     */
    public void formatParameters(NwContext nwCtx) {
        // Its only effect is storing an empty parameter document when none is there.
        getReportParametersDoc();
    }

    public String getReportName() {
        return values.reportName;
    }

    public String getReportAppName() {
        return values.reportAppName;
    }

    public String getReportAppTitle() {
        return values.reportAppTitle;
    }

    public String getReportVersion() {
        return values.reportVersion;
    }

    /**
     * The application the report's data is read through: the synonym application when set, else
     * the report's application.
     */
    public String getReportSynonymApplication() {
        return values.reportSynonymApplication != null ? values.reportSynonymApplication : values.reportAppName;
    }

    public ZnwReportDetail getZnwReportDetail() {
        return values.znwReportDetail;
    }

    public ReportExecutionStatus getReportExecutionStatus() {
        return values.reportExecutionStatus;
    }

    public String getErrorMessage() {
        return values.errorMessage;
    }

    public String getPostProcessingTable() {
        return values.postProcessingTable;
    }

    public String getPostProcessingNwId() {
        return values.postProcessingNwId;
    }

    public String getPrinterAdjustmentId() {
        return values.printerAdjustmentId;
    }

    public List<String> getReportLocales() {
        // A missing list gives a new empty list on each call that is not stored, so items added to
        // it are lost.
        return values.reportLocales == null ? new ArrayList<>() : values.reportLocales;
    }

    public Document getReportSetting() {
        return values.reportSetting;
    }

    public boolean isReportApplyFlatDataSecurity() {
        // Null counts as false.
        return Boolean.TRUE.equals(values.reportApplyFlatDataSecurity);
    }

    public String generateTextSummary() {
        // For example name "Sales", id "e1" and error "timeout" give "Report Sales (e1): <status>
        // - timeout"; without an error, the part after the status is left out.
        return "Report " + values.reportName + " (" + reportExecutionId + "): " + values.reportExecutionStatus
               + (values.errorMessage == null ? "" : " - " + values.errorMessage);
    }

    public String getNotificationSummary() {
        return "Report " + (values.reportAppTitle != null ? values.reportAppTitle : values.reportName) + " "
               + values.reportExecutionStatus;
    }

    public String getNotificationDetails() {
        // The output formats are appended in the list's own text form, for example "; output [PDF,
        // CSV]".
        return generateTextSummary() + (values.outputFormats == null ? "" : "; output " + values.outputFormats);
    }

    /**
     * The columns of a ReportExecutions row. In patch mode only the fields set are saved.
     */
    @NwDataEnabled
    public static class ReportExecutionBuilder {

        private boolean patchMode;

        /**
         * Stored as the row's nwId; updateStatus removes it from a patch's changes.
         */
        @NwDataField(key = "nwId")
        String reportExecutionId;

        @NwDataField(key = "ReportName")
        String reportName;

        @NwDataField(key = "ReportVersion")
        String reportVersion;

        @NwDataField(key = "ReportAppName")
        String reportAppName;

        @NwDataField(key = "ReportAppTitle")
        String reportAppTitle;

        @NwDataField(key = "ReportSynonymApplication")
        String reportSynonymApplication;

        @NwDataField(key = "ReportParameters")
        Document reportParameters;

        @NwDataField(key = "ReportExportFormats")
        List<String> reportExportFormats;

        @NwDataField(key = "ShowNotifications")
        Boolean showNotifications;

        @NwDataField(key = "ReportLocales")
        List<String> reportLocales;

        @NwDataField(key = "PreviewJson")
        Document previewJson;

        @NwDataField(key = "SuccessEvent")
        BusinessEvent successEvent;

        @NwDataField(key = "FailEvent")
        BusinessEvent failEvent;

        @NwDataField(key = "ReportExecutionStatus")
        ReportExecutionStatus reportExecutionStatus;

        @NwDataField(key = "ErrorMessage")
        String errorMessage;

        @NwDataField(key = "OutputFormats")
        List<ReportOutputType> outputFormats;

        @NwDataField(key = "PostProcessingTable")
        String postProcessingTable;

        @NwDataField(key = "PostProcessingNwId")
        String postProcessingNwId;

        @NwDataField(key = "PrinterAdjustmentId")
        String printerAdjustmentId;

        @NwDataField(key = "ReportSetting")
        Document reportSetting;

        @NwDataField(key = "ReportApplyFlatDataSecurity")
        Boolean reportApplyFlatDataSecurity;

        @NwDataField(key = "ZnwReportDetail")
        ZnwReportDetail znwReportDetail;

        public ReportExecutionBuilder() {
        }

        public ReportExecutionBuilder setPatchMode(boolean patchMode) {
            this.patchMode = patchMode;
            return this;
        }

        public ReportExecutionBuilder setReportExecutionId(String reportExecutionId) {
            this.reportExecutionId = reportExecutionId;
            return this;
        }

        public ReportExecutionBuilder setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
            return this;
        }

        public ReportExecutionBuilder setReportExecutionStatus(ReportExecutionStatus reportExecutionStatus) {
            this.reportExecutionStatus = reportExecutionStatus;
            return this;
        }

        public ReportExecutionBuilder setPostProcessingTable(String postProcessingTable) {
            this.postProcessingTable = postProcessingTable;
            return this;
        }

        public ReportExecutionBuilder setPostProcessingNwId(String postProcessingNwId) {
            this.postProcessingNwId = postProcessingNwId;
            return this;
        }

        public ReportExecutionBuilder setReportParameters(Map<String, Object> reportParameters) {
            // A null map stays null; any other map is put into a new Document, so the field always
            // holds a Document.
            this.reportParameters = reportParameters == null ? null : new Document(reportParameters);
            return this;
        }

        public ReportExecutionBuilder setOutputFormats(List<ReportOutputType> outputFormats) {
            this.outputFormats = outputFormats;
            return this;
        }

        public ReportExecutionBuilder setPrinterAdjustmentId(String printerAdjustmentId) {
            this.printerAdjustmentId = printerAdjustmentId;
            return this;
        }

        public ReportExecutionBuilder setReportLocales(List<String> reportLocales) {
            this.reportLocales = reportLocales;
            return this;
        }

        public ReportExecution build() {
            // The execution keeps this builder itself, not a copy, so setters called on the
            // builder afterwards change the built execution.
            return new ReportExecution(this);
        }
    }
}
