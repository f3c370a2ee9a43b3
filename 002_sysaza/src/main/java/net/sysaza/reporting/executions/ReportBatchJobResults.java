/*
 * Carries the outcome of one report batch job: execution status, execution id, report and app
 * names, app title, version and a report detail for the results. Each field is stored under its
 * NwData key. The class has no getters or setters, so in this code its values are set only through
 * the full constructor.
 */
package net.sysaza.reporting.executions;

import net.sysaza.batch.BatchJobResults;
import net.sysaza.reporting.types.ReportExecutionStatus;
import net.sysaza.reporting.types.ZnwReportDetail;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

@NwDataEnabled
public class ReportBatchJobResults implements BatchJobResults {

    @NwDataField(key = "ReportExecutionStatus")
    private ReportExecutionStatus status;

    @NwDataField(key = "ReportExecutionId")
    private String reportExecutionId;

    @NwDataField(key = "ReportName")
    private String reportName;

    @NwDataField(key = "ReportAppName")
    private String reportAppName;

    @NwDataField(key = "ReportAppTitle")
    private String reportAppTitle;

    @NwDataField(key = "ReportVersion")
    private String reportVersion;

    /**
     * Stored under the key ReportUri even though the field holds a ZnwReportDetail rather than a
     * plain string.
     */
    @NwDataField(key = "ReportUri")
    private ZnwReportDetail reportResultsUri;

    public ReportBatchJobResults() {
    }

    /**
     * Arguments come in the order status, execution id, report name, app name, app title, version,
     * detail. The assignments run in a slightly different order, but each argument goes to its own
     * field.
     */
    public ReportBatchJobResults(final ReportExecutionStatus status, final String reportExecutionId, final String reportName, final String reportAppName, final String reportAppTitle, final String reportVersion, final ZnwReportDetail reportResultsUri) {
        this.status = status;
        this.reportExecutionId = reportExecutionId;
        this.reportAppName = reportAppName;
        this.reportName = reportName;
        this.reportAppTitle = reportAppTitle;
        this.reportVersion = reportVersion;
        this.reportResultsUri = reportResultsUri;
    }
}
