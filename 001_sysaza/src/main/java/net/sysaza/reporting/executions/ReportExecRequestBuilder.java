/*
 * Holds a report run request in package-visible fields, each stored under the key its NwDataField
 * names. build wraps this same object rather than a copy, so later writes to the fields show
 * through the request's getters.
 */
package net.sysaza.reporting.executions;

import java.util.List;

import net.sysaza.businessevents.BusinessEvent;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.bson.Document;

/**
 * The fields of a ReportExecRequest, under the column names of the ReportExecutions table.
 */
@NwDataEnabled
public class ReportExecRequestBuilder {

    @NwDataField(key = "ReportName")
    String reportName;

    @NwDataField(key = "ReportVersion")
    String reportVersion;

    @NwDataField(key = "ReportAppName")
    String reportAppName;

    @NwDataField(key = "ReportAppTitle")
    String reportAppTitle;

    @NwDataField(key = "ReportParameters")
    Document reportParameters;

    @NwDataField(key = "ReportExportFormats")
    List<String> reportExportFormats;

    /**
     * Only FALSE turns notifications off in ReportExecution.sendNotification; null leaves them on.
     */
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

    public ReportExecRequestBuilder() {
    }

    public ReportExecRequest build() {
        return new ReportExecRequest(this);
    }
}
