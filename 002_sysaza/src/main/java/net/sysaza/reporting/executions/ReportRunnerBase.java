/*
 * Holds the executor, user context and base output file name shared by report runners, and answers
 * runner questions by delegating to the executor. It decides whether an execution is a report
 * builder report and finds its JSON by precedence: preview JSON from the request, then an
 * alternate layout, then the report record.
 */
package net.sysaza.reporting.executions;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportBuilderErrorCode;
import net.sysaza.reporting.types.Report;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/** Internal Class: Not meant for Client consumption */

abstract class ReportRunnerBase implements ReportRunner {

    private final ReportExecutorBase reportExecutor;
    private final NwContext nwUserCtx;
    private final String baseOutputFileName;

    ReportRunnerBase(final ReportExecutorBase reportExecutor, final NwContext nwUserCtx,
                     final String baseOutputFileName) {
        this.reportExecutor = reportExecutor;
        this.nwUserCtx = nwUserCtx;
        this.baseOutputFileName = baseOutputFileName;
    }

    /**
     * Temp files are registered with the executor, which owns their deletion.
     */
    void addTempFileToDelete(final String file) {
        reportExecutor.addTempFileToDelete(file);
    }

    ReportExecutorBase getReportExecutor() {
        return reportExecutor;
    }

    ReportExecution getReportExecution() {
        return reportExecutor.getReportExecution();
    }

    public String getBaseOutputFileName() {
        return baseOutputFileName;
    }

    /**
     * A non-empty preview JSON makes the report a report builder report; otherwise it counts as
     * one only when the report record is not externally defined.
     */
    boolean isReportBuilderReport() {
        boolean isReportBuilder = false;

        String previewJson = getPreviewJson();

        if (StringUtils.isNotEmpty(previewJson)) {
            isReportBuilder = true;
        }

        if (isReportBuilder == false) {
            final Report reportRecord = reportExecutor.getReportRecord();
            isReportBuilder = !reportRecord.isReportExternallyDefined();
        }

        return isReportBuilder;
    }

    @Nullable
    private String getPreviewJson() {
        ReportExecution reportExecution = getReportExecution();
        String json = null;
        if (reportExecution.getReportExecRequest() != null) {
            final Document bson = reportExecution.getReportExecRequest().getPreviewJson();
            json = bson != null ? bson.toJson() : null ;
        }
        return json;
    }

    @NonNull
    String getReportBuilderJson() throws NwReportingRuntimeException {
        String json = getPreviewJson();

        if (StringUtils.isEmpty(json)) {
            Report layout = reportExecutor.getAlternateLayout();
            if (layout != null && layout.getReportJson() != null &&
                    StringUtils.isNotEmpty(layout.getReportJson().toJson())) {
                json = layout.getReportJson().toJson();
            } else if (reportExecutor.getReportRecord().getReportJson() != null &&
                    StringUtils.isNotEmpty(reportExecutor.getReportRecord().getReportJson().toJson()) ) {
                json = reportExecutor.getReportRecord().getReportJson().toJson();
            } else {
                throw new NwReportingRuntimeException(ReportBuilderErrorCode.MISSING_JSON);
            }
        }
        return json;
    }

    NwContext getNwContext() {
        return nwUserCtx;
    }

    Document getParametersDoc() {
        // Each call builds a new Document from the execution's parameter map, so callers can
        // change it without affecting later calls.
        return new Document(getReportExecution().getReportParameters());
    }

    /**
     * Delegates to the executor; runners call it before and during work and stop when it returns
     * false.
     */
    boolean checkJobContext() {
        return reportExecutor.checkJobContext();
    }
}
