/*
 * Static helpers for report runs. Output locales are taken from three sources in priority order
 * and written back to the execution as a patch. Report records are fetched by name or by layout
 * name through one shared query. The remaining helpers trim or escape path text and remove local
 * output files.
 */
package net.sysaza.reporting;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.executions.ReportExecRequest;
import net.sysaza.reporting.executions.ReportExecution;
import net.sysaza.reporting.types.Report;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Helpers of report runs: output locales, report records and output file names.
 */
public final class ReportUtilities {

    private ReportUtilities() {
    }

    /**
     * The locales a run is output in: those of the request, else the ReportLocale parameter,
     * else the context's locale. They are saved on the execution, whose new copy is returned.
     */
    public static ReportExecution updateExecutionWithOutputLocales(NwContext nwCtx, ReportExecution reportExecution,
                                                                   Document reportParameters,
                                                                   ReportExecRequest reportExecRequest) {
        List<String> locales = new ArrayList<>();
        // Null and blank tags are dropped and duplicates are kept; if every tag is blank, the list
        // stays empty and the next source is used.
        if (reportExecRequest.getReportLocales() != null) {
            reportExecRequest.getReportLocales().stream().filter(tag -> tag != null && !tag.isBlank()).forEach(locales::add);
        }
        // The ReportLocale parameter counts only when it is a String; a value of any other type
        // falls through.
        if (locales.isEmpty() && reportParameters != null && reportParameters.get("ReportLocale") instanceof String) {
            locales.add(reportParameters.getString("ReportLocale"));
        }
        if (locales.isEmpty()) {
            // With no context locale either, Locale.US is used, giving "en-US".
            Locale locale = nwCtx.getLocale() == null ? Locale.US : nwCtx.getLocale();
            locales.add(locale.toLanguageTag());
        }
        // The patch sets only patch mode and the locale list.
        ReportExecution patch = new ReportExecution.ReportExecutionBuilder().setPatchMode(true)
                                                                            .setReportLocales(locales)
                                                                            .build();
        return reportExecution.updateStatus(patch, nwCtx);
    }

    public static @Nullable Report queryReportByName(NwContext nwCtx, String reportName) throws NwException {
        return queryReport(nwCtx, new Document("ReportName", reportName));
    }

    public static @Nullable Report queryReportByLayoutName(NwContext nwCtx, String layoutName) throws NwException {
        return queryReport(nwCtx, new Document("ReportLayoutName", layoutName));
    }

    private static @Nullable Report queryReport(NwContext nwCtx, Document filter) throws NwException {
        // Sorted on nwLastModifiedDate with a leading "-", and only the first row is read, so when
        // several reports match, one record is returned and the rest are ignored.
        FetchSpecification spec = new FetchSpecification.Builder().setTable(ReportDbConstants.REPORTS_TABLE)
                                                                  .setFilterCriteria(filter)
                                                                  .setSortOrder(List.of("-nwLastModifiedDate"))
                                                                  .build();
        try (ResultSet resultSet = NateService.getService().createFetchOperation(nwCtx, spec).execute()) {
            if (resultSet.hasNext()) {
                // The row's data document is mapped onto Report; null is returned only when no row
                // matches.
                return NwDataUtils.documentToObject(Report.class, resultSet.next().getDataDocument());
            }
        }
        return null;
    }

    /**
     * Makes a text usable as a repository folder name: each character other than letters, digits,
     * '/', '_', '-' and '.' becomes '_'.
     */
    public static String escapeJrsFolderUri(String uri) {
        // Example: "Sales Report (Q1)" becomes "Sales_Report__Q1_"; the hyphen is escaped in the
        // class so it is taken literally, not as a range.
        return uri.replaceAll("[^A-Za-z0-9/_.\\-]", "_");
    }

    public static String removeLeadingSlash(String text) {
        // Removes one slash only: "//a" becomes "/a".
        return text.startsWith("/") ? text.substring(1) : text;
    }

    public static String removeTrailingSlash(String text) {
        // Likewise removes one slash only: "a//" becomes "a/".
        return text.endsWith("/") ? text.substring(0, text.length() - 1) : text;
    }

    public static void deleteLocalFileOutput(List<String> files) {
        for (String file : files) {
            // exists is checked only after a failed delete, so a file that is already gone causes
            // no warning; failures are logged, never thrown, and the loop goes on.
            if (!new File(file).delete() && new File(file).exists()) {
                NwServerLogger.warning(() -> "Could not delete the local file " + file);
            }
        }
    }
}
