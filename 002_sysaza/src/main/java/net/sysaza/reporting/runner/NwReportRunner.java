/*
 * Calls go in order: runReport compiles and fills and keeps the JasperPrint, then export writes
 * that print in one of five formats and may be repeated, then cleanup releases the virtualizer's
 * paged-out data. Calling export before any fill has succeeded throws EXPORT_FAILED. Every JRXML
 * passes through compile, which declares the sub-report map parameter when a design lacks it, so
 * main and sub-reports alike can receive it. The print, the virtualizer and the progress listener
 * are instance state, replaced by later calls.
 */
package net.sysaza.reporting.runner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.jdbc.NwDbJDBCConnection;
import net.sysaza.reporting.api.types.ReportOutputType;
import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportingErrorCode;
import net.sysaza.utilities.exceptions.NwException;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRVirtualizer;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.SimpleJasperReportsContext;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.export.HtmlExporter;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;
import net.sf.jasperreports.engine.fill.FillListener;
import net.sf.jasperreports.engine.xml.JRXmlLoader;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleHtmlExporterOutput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimpleWriterExporterOutput;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Runs a report on JasperReports: compiles the JRXML of the report and of its sub-reports, fills
 * it with the parameters over a JDBC connection to the tenant database, and exports the filled
 * report. Sub-reports reach the report through the java.util.Map parameter __NW_SUBREPORTS (name
 * to compiled report); the report's locale is the context property ReportLocale.
 */
public class NwReportRunner {

    /**
     * Key of the map of compiled sub-reports that runReport adds to the parameters, and the name
     * compile declares in every design that lacks it.
     */
    public static final String SUBREPORTS_PARAMETER = "__NW_SUBREPORTS";

    /**
     * The default context, with the nw.* properties of report elements carried onto the printed
     * elements (the NWJSON export reads them).
     */
    private static final SimpleJasperReportsContext JASPER_CONTEXT = new SimpleJasperReportsContext();

    static {
        // The print.transfer property tells JasperReports to copy every element property whose
        // name starts with nw. onto the printed element. Without it NwJsonExporter finds no nw.*
        // values and falls back to its defaults.
        JASPER_CONTEXT.setProperty("net.sf.jasperreports.print.transfer.nw", "nw.");
    }

    private final NwContext nwContext;
    private final String reportName;
    private final Supplier<JRVirtualizer> virtualizerSupplier;
    /**
     * Starts as a no-op, so progress calls need no null check; setProgressListener rejects null to
     * keep that true.
     */
    private Consumer<String> progressListener = progress -> { };
    /**
     * Null until a fill succeeds; export refuses to run while it is null.
     */
    private JasperPrint jasperPrint;
    /**
     * Set only when runReport had a supplier; cleanup does nothing while it is null.
     */
    private JRVirtualizer virtualizer;

    public NwReportRunner(@NonNull NwContext nwContext, @NonNull String reportName,
                          @Nullable Supplier<JRVirtualizer> virtualizerSupplier) {
        this.nwContext = Objects.requireNonNull(nwContext, "nwContext is required");
        this.reportName = Objects.requireNonNull(reportName, "reportName is required");
        // May be null; runReport then fills without a virtualizer.
        this.virtualizerSupplier = virtualizerSupplier;
    }

    public NwContext getNwContext() {
        return nwContext;
    }

    public String getReportName() {
        return reportName;
    }

    public JasperReportsContext getJasperReportsContext() {
        return JASPER_CONTEXT;
    }

    /**
     * Reports each page filled to the progress listener.
     */
    public @Nullable FillListener getFillListener() {
        // Returns a new listener on each call. Each one reads the progressListener field when a
        // page event fires, so a listener set afterwards is still the one told.
        return new FillListener() {
            @Override
            public void pageGenerated(JasperPrint print, int pageIndex) {
                // pageIndex counts from 0, so the first page reports Filled page 1.
                progressListener.accept("Filled page " + (pageIndex + 1));
            }

            @Override
            public void pageUpdated(JasperPrint print, int pageIndex) {
                // nothing to report
            }
        };
    }

    public void setProgressListener(Consumer<String> progressListener) {
        // Null throws NullPointerException at once, rather than later during a fill.
        this.progressListener = Objects.requireNonNull(progressListener);
    }

    /**
     * Protected, so a subclass overriding fill can store its own print; export reads whatever was
     * set last.
     */
    protected void setJasperPrint(JasperPrint jasperPrint) {
        this.jasperPrint = jasperPrint;
    }

    /**
     * Compiles the JRXML the supplier gives (the report under its name, its sub-reports under
     * theirs) and fills the report with the parameters.
     */
    public void runReport(Supplier<Map<String, String>> jrxmlSupplier, Map<String, Object> reportParams) {
        // The supplier is called once per run. The map must hold the main report's JRXML under
        // reportName, and every other entry is taken as a sub-report.
        Map<String, String> jrxmls = jrxmlSupplier.get();
        // Checked before anything compiles, so a missing main JRXML fails with MISSING_JRXML
        // naming the report; a key present with a null value fails the same way.
        if (jrxmls.get(reportName) == null) {
            throw new NwReportingRuntimeException(ReportingErrorCode.MISSING_JRXML, reportName);
        }
        progressListener.accept("Compiling report");
        Map<String, JasperReport> subReports = new HashMap<>();
        // Each other entry compiles as a sub-report under its map key, and the first bad JRXML
        // stops the run. For example, with reportName sales and map keys sales and header,
        // subReports becomes {header: compiled header}, and sales compiles last.
        for (Map.Entry<String, String> jrxml : jrxmls.entrySet()) {
            if (!jrxml.getKey().equals(reportName)) {
                subReports.put(jrxml.getKey(), compile(jrxml.getKey(), jrxml.getValue()));
            }
        }
        JasperReport report = compile(reportName, jrxmls.get(reportName));

        // A copy, so the caller's map is not changed; a caller's own entry under __NW_SUBREPORTS
        // or the locale key is overwritten.
        Map<String, Object> params = new HashMap<>(reportParams);
        params.put(SUBREPORTS_PARAMETER, subReports);
        if (virtualizerSupplier != null) {
            // Kept in a field, not only passed in the parameters, so cleanup can release it after
            // export.
            virtualizer = virtualizerSupplier.get();
            params.put(JRParameter.REPORT_VIRTUALIZER, virtualizer);
        }
        // ReportLocale wins over the context's own locale. For example, ReportLocale fr-FR with a
        // context locale of en-US fills with fr-FR.
        Locale locale = nwContext.getProperty(Locale.class, "ReportLocale");
        params.put(JRParameter.REPORT_LOCALE, locale != null ? locale : nwContext.getLocale());
        progressListener.accept("Filling report");
        fill(report, params);
    }

    private JasperReport compile(String name, String jrxml) {
        try {
            JasperDesign design = JRXmlLoader.load(getJasperReportsContext(),
                                                   new ByteArrayInputStream(jrxml.getBytes(StandardCharsets.UTF_8)));
            // Added only when absent, so a design that declares the parameter keeps its own
            // declaration, and every compiled report has a declared parameter for the map
            // runReport supplies.
            if (!design.getParametersMap().containsKey(SUBREPORTS_PARAMETER)) {
                JRDesignParameter parameter = new JRDesignParameter();
                parameter.setName(SUBREPORTS_PARAMETER);
                parameter.setValueClass(Map.class);
                design.addParameter(parameter);
            }
            // Compiles with the same context the loader and exporters use.
            return JasperCompileManager.getInstance(getJasperReportsContext()).compile(design);
        } catch (JRException ex) {
            // The failing report's name is put before the message, for example header: followed by
            // the parse error, so a broken sub-report can be told apart from the main one.
            throw new NwReportingRuntimeException(ex, true, ReportingErrorCode.ERROR_RUNNING_REPORT,
                                                  name + ": " + ex.getMessage());
        }
    }

    /**
     * Fills the report over a connection of its own to the tenant database.
     */
    protected void fill(JasperReport report, Map<String, Object> reportParams) {
        // The connection is closed by try-with-resources once the fill returns or fails; the
        // finished print does not need it.
        try (NwDbConnection dbConn = NwDbConnection.getUncachedConnection(nwContext, BdmType.TENANT)) {
            // The fill takes a java.sql.Connection, which is reached through the JDBC connection
            // class.
            Connection conn = ((NwDbJDBCConnection) dbConn).getDbConnection();
            // The print is stored only when the fill returns normally; on failure the earlier
            // value stays.
            setJasperPrint(JasperFillManager.getInstance(getJasperReportsContext()).fill(report, reportParams, conn));
        } catch (NwException | JRException ex) {
            // Database and fill errors both become a logged ERROR_RUNNING_REPORT prefixed with the
            // report name.
            throw new NwReportingRuntimeException(ex, true, ReportingErrorCode.ERROR_RUNNING_REPORT,
                                                  reportName + ": " + ex.getMessage());
        }
    }

    /**
     * Writes the filled report in the format to the stream.
     */
    public void export(ReportOutputType outputType, OutputStream out) throws IOException {
        // Stops an export before runReport, or after a first fill that failed.
        if (jasperPrint == null) {
            throw new NwReportingRuntimeException(ReportingErrorCode.EXPORT_FAILED);
        }
        // One input is shared by whichever exporter the switch picks.
        SimpleExporterInput input = new SimpleExporterInput(jasperPrint);
        try {
            switch (outputType) {
                case PDF:
                    JRPdfExporter pdf = new JRPdfExporter(getJasperReportsContext());
                    pdf.setExporterInput(input);
                    // PDF and XLSX go to the stream as bytes; HTML and CSV are written as UTF-8
                    // text.
                    pdf.setExporterOutput(new SimpleOutputStreamExporterOutput(out));
                    pdf.exportReport();
                    break;
                case HTML:
                    HtmlExporter html = new HtmlExporter(getJasperReportsContext());
                    html.setExporterInput(input);
                    html.setExporterOutput(new SimpleHtmlExporterOutput(out, StandardCharsets.UTF_8.name()));
                    html.exportReport();
                    break;
                case XLSX:
                    JRXlsxExporter xlsx = new JRXlsxExporter(getJasperReportsContext());
                    xlsx.setExporterInput(input);
                    xlsx.setExporterOutput(new SimpleOutputStreamExporterOutput(out));
                    xlsx.exportReport();
                    break;
                case CSV:
                    JRCsvExporter csv = new JRCsvExporter(getJasperReportsContext());
                    csv.setExporterInput(input);
                    csv.setExporterOutput(new SimpleWriterExporterOutput(out, StandardCharsets.UTF_8.name()));
                    csv.exportReport();
                    break;
                case NWJSON:
                    // NWJSON uses this package's own exporter, which throws only IOException.
                    NwJsonExporter.export(jasperPrint, reportName, out);
                    break;
                // Reached only by an output type not listed above.
                default:
                    throw new NwReportingRuntimeException(ReportingErrorCode.EXPORT_FAILED);
            }
        } catch (JRException ex) {
            // JRException from the JasperReports exporters is rethrown as IOException with it as
            // cause, so callers handle a single checked type.
            throw new IOException(ex.getMessage(), ex);
        }
    }

    /**
     * Deletes the pages the virtualizer wrote out during the fill; the filled report is not
     * exported after this.
     */
    public void cleanup() {
        // Null when no supplier was given or runReport never ran.
        if (virtualizer != null) {
            virtualizer.cleanup();
        }
    }
}
