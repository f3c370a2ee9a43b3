package net.sysaza.reporting.types;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.bson.Document;

/**
 * A report record of the Reports table: an externally defined report holds its JRXML, a report
 * builder report its JSON layout. A layout record names itself with ReportLayoutName.
 */
@NwDataEnabled
public class Report {

    @NwDataField(key = "nwId")
    private String nwId;

    @NwDataField(key = "ReportName")
    private String reportName;

    @NwDataField(key = "ReportExternallyDefined")
    private Boolean reportExternallyDefined;

    @NwDataField(key = "Jrxml")
    private String jrxml;

    @NwDataField(key = "ReportJson")
    private Document reportJson;

    public Report() {
    }

    public boolean isReportExternallyDefined() {
        return Boolean.TRUE.equals(reportExternallyDefined);
    }

    public String getJrxml() {
        return jrxml;
    }

    public Document getReportJson() {
        return reportJson;
    }
}
