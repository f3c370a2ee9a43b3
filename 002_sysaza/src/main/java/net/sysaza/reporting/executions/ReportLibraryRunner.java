/*
 * Runs one report execution on the batch server and stores each requested output as an attachment
 * of the execution. runReport picks report-builder JSON or stored JRXML, fills the report with one
 * NwAsyncReportRunner, and for report builder reports may fill a second column report. Only the
 * column report exports XLSX and CSV. determineOutputFormats chooses the formats and records them
 * on the execution. exportAndUploadOutputsToS3 exports each format through a temporary file and
 * uploads it, rechecking the job context and an export timeout between formats. Both runners are
 * cleaned up in a finally block whatever the outcome.
 */
package net.sysaza.reporting.executions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.sysaza.dataaccess.attachment.AttachmentCrossReference;
import net.sysaza.dataaccess.attachment.AttachmentService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.LocaleUtils;
import net.sysaza.reporting.api.types.ReportOutputType;
import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportingErrorCode;
import net.sysaza.reporting.reportbuilder.NwReportBuilderJrxmlSupplier;
import net.sysaza.reporting.runner.NwReportRunner;
import net.sysaza.reporting.types.Report;
import net.sysaza.utilities.NwDocumentUtils;
import net.sysaza.utilities.NwFile;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwRuntimeException;
import net.sf.jasperreports.engine.JRVirtualizer;
import net.sf.jasperreports.engine.fill.JRFileVirtualizer;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.entity.mime.content.FileBody;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.Nullable;

final class ReportLibraryRunner extends ReportRunnerBase {

    /**
     * Limit in milliseconds for one exportAndUploadOutputsToS3 call, checked before each format
     * rather than during an export.
     */
    private final int exportTimeOutMS;
    /**
     * Set only for report builder reports, before determineOutputFormats runs, which reads the
     * JSON's output formats only when this is non-null.
     */
    private Document reportJson;

    ReportLibraryRunner(final ReportExecutorBase reportExecutor, final NwContext nwUserCtx,
                        final String baseOutputFileName) {
        super(reportExecutor, nwUserCtx, baseOutputFileName);
        // One hour. The TIMEOUT error reports it in seconds, 3600.
        exportTimeOutMS = ReportBatchJob.REPORT_EXPORT_TIMEOUT_MS;
    }

    /**
     * Order matters: the report is filled before the formats are chosen, and exports start only if
     * the job context still checks out after all fills.
     */
    @Override
    public void runReport() throws NwException {
        NwServerLogger.debug(() -> "Running report " + getReportExecution().reportExecutionId + " on batch server");
        final NwContext nwContext = getNwContext();
        final ReportExecution reportExecution = getReportExecution();
        final String reportAppName = reportExecution.getReportSynonymApplication();
        final boolean isReportBuilder = isReportBuilderReport();
        final String reportName = reportExecution.getReportName();

        /*
          Two NwAsyncReportRunner instances: one for the regular outputs and one for the
          column (XLSX/CSV) outputs of report builder reports.
         */
        final NwReportRunner runner = new NwAsyncReportRunner(nwContext, reportName, this::checkJobContext,
                ReportLibraryRunner::getVirtualizer);
        // Both runners are built up front, even when the column runner is never used, so the
        // finally block can clean up each of them unconditionally.
        final NwReportRunner columnRunner = new NwAsyncReportRunner(nwContext, reportName, this::checkJobContext,
                ReportLibraryRunner::getVirtualizer);

        try {
            // When the job context check fails at the start, nothing is filled or exported, but
            // the finally block still runs.
            if (this.checkJobContext()) {
                reportExecution.formatParameters(nwContext);
                final Supplier<Map<String, String>> jrxmlSupplier;
                final Map<String, Object> reportParams;
                final Map<String, Object> columnParams;
                NwReportBuilderJrxmlSupplier columnJrxmlSupplier = null;

                if (isReportBuilder) {
                    final String json = getReportBuilderJson();
                    reportJson = Document.parse(json);
                    final Document reportParamsDoc = getParametersDoc();
                    // The JSON round trip gives the column run its own Document, so neither
                    // supplier sees parameter changes made by the other.
                    final Document columnParamDoc = Document.parse(getParametersDoc().toJson());

                    jrxmlSupplier = new NwReportBuilderJrxmlSupplier(nwContext, reportName, reportAppName,
                            json, reportParamsDoc, reportExecution.isReportApplyFlatDataSecurity(),
                            reportExecution.reportExecutionId)
                            .setReportSetting(reportExecution.getReportSetting());
                    columnJrxmlSupplier = new NwReportBuilderJrxmlSupplier(nwContext, reportName, reportAppName,
                            json, columnParamDoc, reportExecution.isReportApplyFlatDataSecurity(),
                            reportExecution.reportExecutionId, true)
                            .setReportSetting(reportExecution.getReportSetting());
                    reportParams = reportParamsDoc;
                    columnParams = columnParamDoc;
                } else {
                    reportParams = buildJrxmlReportParams(nwContext, reportExecution, getParametersDoc());
                    // A separate parameter copy is built here too, mirroring the builder branch,
                    // though only the regular runner uses it for stored JRXML reports.
                    columnParams = buildJrxmlReportParams(nwContext, reportExecution,
                            Document.parse(getParametersDoc().toJson()));
                    final String reportRecordJrxml = getReportRecordJrxml();
                    if (StringUtils.isEmpty(reportRecordJrxml)) {
                        // A stored report with no JRXML fails here, before any fill has started.
                        throw new NwReportingRuntimeException(ReportingErrorCode.MISSING_JRXML, reportName);
                    }
                    jrxmlSupplier = new NwReportJrxmlSupplier(nwContext, reportName, reportRecordJrxml);
                }

                runner.setProgressListener(this::setProgress);
                runner.runReport(jrxmlSupplier, reportParams);

                final Set<ReportOutputType> outputTypes = determineOutputFormats();
                // EnumSet.copyOf rejects an empty non-EnumSet collection, but
                // determineOutputFormats never returns an empty set because it falls back to all
                // types.
                final Set<ReportOutputType> regularOutputTypes = EnumSet.copyOf(outputTypes);
                final Set<ReportOutputType> columnOutputTypes = EnumSet.noneOf(ReportOutputType.class);

                // Column outputs exist only for report builder reports, where columnJrxmlSupplier is
                // set. XLSX and CSV move from the regular set to the column set, so the regular runner
                // never exports them. The column report is filled only when one of them is requested.
                if (columnJrxmlSupplier != null &&
                        (outputTypes.contains(ReportOutputType.XLSX) || outputTypes.contains(ReportOutputType.CSV))) {
                    if (regularOutputTypes.remove(ReportOutputType.XLSX)) {
                        columnOutputTypes.add(ReportOutputType.XLSX);
                    }
                    if (regularOutputTypes.remove(ReportOutputType.CSV)) {
                        columnOutputTypes.add(ReportOutputType.CSV);
                    }
                    columnRunner.setProgressListener(this::setProgress);
                    columnRunner.runReport(columnJrxmlSupplier, columnParams);
                }

                // Checked again because the job may have stopped while the fills ran; if so no
                // output is exported or uploaded.
                if (this.checkJobContext()) {
                    exportAndUploadOutputsToS3(runner, regularOutputTypes);
                    if (!columnOutputTypes.isEmpty()) {
                        exportAndUploadOutputsToS3(columnRunner, columnOutputTypes);
                    }
                }
            }
        } finally {
            // The pages paged out during the fills are deleted once the exports are done or have failed.
            runner.cleanup();
            columnRunner.cleanup();
        }
    }

    /**
     * JRFileVirtualizer(5) keeps at most five filled pages in memory and pages the rest out to
     * files, bounding memory on large reports.
     */
    private static JRVirtualizer getVirtualizer()
    {
        return new JRFileVirtualizer(5);
    }

    /**
     * Copies the parameter document into a HashMap and adds schema prefixes, so the caller's
     * Document is left unchanged.
     */
    private Map<String, Object> buildJrxmlReportParams(final NwContext nwContext,
                                                final ReportExecution reportExecution,
                                                final Document reportParamsDoc) {
        Map<String, Object> reportParams = new HashMap<>(reportParamsDoc);
        String tenantSchema = nwContext.getZoneData().getDbDetls().getDbSchema();
        // The value is the schema name followed by a period and an opening double quote; for
        // schema "t1" it is t1.", and NwSchemaCore is built the same way from the core schema.
        reportParams.put("NwSchema", tenantSchema + ".\"");
        tenantSchema = nwContext.getZoneData().getDbDetls().getCoreSchema();
        reportParams.put("NwSchemaCore", tenantSchema + ".\"");
        if (!reportExecution.isReportApplyFlatDataSecurity()) {
            // ReportExecutionId is passed to the report only when flat data security applies to
            // it.
            reportParams.remove("ReportExecutionId");
        }
        // Make the context available to the report
        reportParams.putIfAbsent("__NW_CONTEXT", getNwContext());
        return reportParams;
    }

    @Nullable
    String getReportRecordJrxml() {
        final Report report = getReportExecutor().getReportRecord();
        return report.getJrxml();
    }

    /**
     * The start time is taken once per call, so the regular and column exports each get their own
     * full timeout window.
     */
    private void exportAndUploadOutputsToS3(final NwReportRunner runner, Set<ReportOutputType> outputTypes) {
        getReportExecutor().setJobSummary(ReportBatchJobSummary.EXPORTING_RESULTS.toString());
        final long startTime = System.currentTimeMillis();
        for (final ReportOutputType outputType : outputTypes) {
            // Checked before each format: once the limit has passed, the next format throws
            // TIMEOUT and the remaining formats are skipped.
            checkExportTimeout(startTime);
            setProgress("Exporting " + outputType.toString());
            exportUsingTmpFile(runner, getBaseOutputFileName(), outputType,
                    LocaleUtils.getReportLocalePropertyLanguageTag(getNwContext()));
            // A stopped job ends the loop after the current format, leaving the later formats
            // unexported.
            if (!this.checkJobContext()) {
                break;
            }
        }
    }

    /**
     * Throws TIMEOUT with the limit in whole seconds, from integer division of the millisecond
     * value.
     */
    void checkExportTimeout(long startTime) {
        if (System.currentTimeMillis() - startTime > exportTimeOutMS) {
            throw new NwReportingRuntimeException(ReportingErrorCode.TIMEOUT,
                    String.valueOf((exportTimeOutMS / 1000)));
        }
    }

    /**
     * Null progress messages from the runners are ignored rather than passed on to the executor.
     */
    private void setProgress(final String progress) {
        if (progress != null) {
            getReportExecutor().setJobProgress(progress);
        }
    }

    private void exportUsingTmpFile(NwReportRunner runner, final String s3FileNameBase, final ReportOutputType outputType,
                                    final String languageTag) {
        final ReportExecution reportExecution = getReportExecution();
        final String reportExecutionId = reportExecution.getReportExecutionId();
        // The execution id, Instant.now() text and language tag are joined by underscores, with
        // the output type as the extension.
        final String outputFileName = reportExecutionId + "_" + Instant.now().toString() + '_' + languageTag + '.' + outputType.toString();
        final NwFile nwFile = new NwFile.NwFileBuilder().setName(outputFileName).build();
        final File tempFile;
        try {
            tempFile = File.createTempFile("nw_temp_" + nwFile.getParent() + '_', '.' + nwFile.getExtension());
            // The executor tracks the temp file for later deletion, so it is not removed here
            // after the upload.
            addTempFileToDelete(tempFile.getAbsolutePath());
        } catch (final IOException ex) {
            NwServerLogger.info(() -> "Error creating tmp file ", ex);
            throw new NwReportingRuntimeException(ex, ReportingErrorCode.ERROR_DOWNLOADING_OUTPUT);
        }

        try (final FileOutputStream fos = new FileOutputStream(tempFile)) {
            runner.export(outputType, fos);
        } catch (IOException ex) {
            NwServerLogger.info(() -> "Error writing to tmp file ", ex);
            throw new NwReportingRuntimeException(ex, true, ReportingErrorCode.EXPORT_FAILED);
        }

        final FileBody s3FileBody = new FileBody(tempFile);
        // An export that wrote no bytes is skipped and produces no attachment.
        if (s3FileBody.getContentLength() > 0) {
            try (final InputStream fis = s3FileBody.getInputStream()) {
                AttachmentCrossReference attReq = new AttachmentCrossReference.Builder()
                        .setAttachmentName(s3FileNameBase + outputType.toString().toLowerCase())
                        .setOwningTable("ReportExecutions")
                        .setOwningId(reportExecutionId)
                        .setFileSize(Math.toIntExact(s3FileBody.getContentLength()))
                        .setLanguageTag(languageTag)
                        .build();

                AttachmentService.getService().uploadAttachment(getNwContext(), attReq, fis);
                // Committing after each upload persists each attachment as soon as it is stored,
                // so earlier formats remain if a later one fails.
                getNwContext().commit();
            } catch (NwRuntimeException | NwException | IOException ex) {
                NwServerLogger.info(() -> "Error uploading to S3 ", ex);
                throw new NwReportingRuntimeException(ex, ReportingErrorCode.ERROR_UPLOADING_TO_S3,
                        String.valueOf(outputType));
            }
        }
    }

    /**
     * Precedence: the request's export formats, then page.outputFormats from the report builder
     * JSON, then every ReportOutputType. The JSON step runs only when the request list is null. A
     * request list that maps to an empty set goes straight to the all-types fallback. The chosen
     * set is patched onto the execution before it is returned.
     */
    private Set<ReportOutputType> determineOutputFormats() {
        Set<ReportOutputType> outputFormats = null;
        List<String> execRequestFormats = getReportExecutor().getReportExecution().getReportExecRequest().getExportFormats();
        if (execRequestFormats != null) {
            outputFormats = ReportOutputType.getOutputTypes(execRequestFormats);
        }

        if (outputFormats == null && reportJson != null) {
            final List<String> jsonFormats = NwDocumentUtils.safeTypeList(reportJson.get("page", Document.class).getList("outputFormats", String.class), String.class);
            outputFormats = ReportOutputType.getOutputTypes(jsonFormats);
        }

        if (outputFormats == null || outputFormats.isEmpty()) {
            outputFormats = EnumSet.allOf(ReportOutputType.class);
        }

        final ReportExecution updatedReportExecution = new ReportExecution.ReportExecutionBuilder()
                .setPatchMode(true)
                .setOutputFormats(new ArrayList<>(outputFormats))
                .setReportExecutionId(getReportExecution().getReportExecutionId())
                .build();
        getReportExecutor().updateStatus(updatedReportExecution, getNwContext());

        return outputFormats;
    }
}
