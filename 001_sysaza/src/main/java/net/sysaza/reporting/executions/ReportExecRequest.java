package net.sysaza.reporting.executions;

import java.util.List;

import net.sysaza.businessevents.BusinessEvent;

import org.bson.Document;

/**
 * What a report run is asked for: the report, its parameters, export formats and locales, and
 * the business events sent when it succeeds or fails. Built by ReportExecRequestBuilder.
 */
public class ReportExecRequest {

    private final ReportExecRequestBuilder values;

    ReportExecRequest(ReportExecRequestBuilder values) {
        this.values = values;
    }

    ReportExecRequestBuilder getValues() {
        return values;
    }

    public String getReportName() {
        return values.reportName;
    }

    public Document getReportParameters() {
        return values.reportParameters;
    }

    public List<String> getExportFormats() {
        return values.reportExportFormats;
    }

    public List<String> getReportLocales() {
        return values.reportLocales;
    }

    public Document getPreviewJson() {
        return values.previewJson;
    }

    public BusinessEvent getSuccessEvent() {
        return values.successEvent;
    }

    public BusinessEvent getFailEvent() {
        return values.failEvent;
    }
}
