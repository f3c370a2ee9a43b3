/*
 * Stand-in for the composable report generator. It joins the PDF files of the parts with OpenPDF,
 * writes the HTML as the text of each page of the joined PDF, and the XLSX as one sheet a sheet
 * of the parts' XLSX outputs (cell values as shown).
 */
package net.sysaza.reporting.composablereports;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.exceptions.ComposableReportErrorCode;
import net.sysaza.reporting.exceptions.NwComposableReportRuntimeException;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Merges the parts of a composable report, in the resolvers' order, into one output file.
 */
public class ComposableReportGenerator {

    private final List<ComposableReportResolver> resolvers;
    private final File folder;

    public ComposableReportGenerator(List<ComposableReportResolver> resolvers, org.bson.Document composableReportJson) {
        this.resolvers = resolvers == null ? new ArrayList<>() : resolvers;
        try {
            this.folder = Files.createTempDirectory("nw_composable_").toFile();
        } catch (IOException ex) {
            throw new NwComposableReportRuntimeException(ex, ComposableReportErrorCode.COMPOSABLE_REPORT_FILE_OUTPUT_EMPTY);
        }
    }

    public File generatePdf(NwContext nwCtx) throws NwException, InterruptedException {
        List<File> parts = new ArrayList<>();
        for (ComposableReportResolver resolver : resolvers) {
            checkInterrupted();
            parts.addAll(resolver.resolve(nwCtx, "pdf", folder));
        }
        File output = new File(folder, "composable.pdf");
        if (parts.isEmpty()) {
            return output;
        }
        Document document = new Document();
        try (OutputStream out = new FileOutputStream(output)) {
            PdfCopy copy = new PdfCopy(document, out);
            document.open();
            for (File part : parts) {
                PdfReader reader = new PdfReader(part.getAbsolutePath());
                for (int page = 1; page <= reader.getNumberOfPages(); page++) {
                    copy.addPage(copy.getImportedPage(reader, page));
                }
                copy.freeReader(reader);
                reader.close();
            }
            document.close();
        } catch (IOException | DocumentException ex) {
            throw new NwComposableReportRuntimeException(ex, ComposableReportErrorCode.COMPOSABLE_REPORT_FILE_OUTPUT_EMPTY);
        }
        return output;
    }

    public File generateHtml(File pdf) throws NwException, InterruptedException {
        File output = new File(folder, "composable.html");
        try (Writer out = Files.newBufferedWriter(output.toPath(), StandardCharsets.UTF_8)) {
            out.write("<html><body>\n");
            PdfReader reader = new PdfReader(pdf.getAbsolutePath());
            PdfTextExtractor extractor = new PdfTextExtractor(reader);
            for (int page = 1; page <= reader.getNumberOfPages(); page++) {
                checkInterrupted();
                out.write("<div class=\"page\"><pre>" + StringEscapeUtils.escapeHtml4(extractor.getTextFromPage(page)) + "</pre></div>\n");
            }
            reader.close();
            out.write("</body></html>\n");
        } catch (IOException ex) {
            throw new NwComposableReportRuntimeException(ex, ComposableReportErrorCode.COMPOSABLE_REPORT_FILE_OUTPUT_EMPTY);
        }
        return output;
    }

    public File generateXlsx(NwContext nwCtx) throws NwException, InterruptedException {
        File output = new File(folder, "composable.xlsx");
        DataFormatter formatter = new DataFormatter();
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = new FileOutputStream(output)) {
            for (ComposableReportResolver resolver : resolvers) {
                for (File part : resolver.resolve(nwCtx, "xlsx", folder)) {
                    checkInterrupted();
                    try (XSSFWorkbook partBook = new XSSFWorkbook(part)) {
                        for (Sheet partSheet : partBook) {
                            XSSFSheet sheet = workbook.createSheet("Part " + (workbook.getNumberOfSheets() + 1));
                            for (Row partRow : partSheet) {
                                XSSFRow row = sheet.createRow(partRow.getRowNum());
                                for (Cell partCell : partRow) {
                                    row.createCell(partCell.getColumnIndex()).setCellValue(formatter.formatCellValue(partCell));
                                }
                            }
                        }
                    } catch (InvalidFormatException ex) {
                        throw new NwComposableReportRuntimeException(ex, ComposableReportErrorCode.COMPOSABLE_REPORT_FILE_OUTPUT_EMPTY);
                    }
                }
            }
            if (workbook.getNumberOfSheets() == 0) {
                workbook.createSheet("Part 1");
            }
            workbook.write(out);
        } catch (IOException ex) {
            throw new NwComposableReportRuntimeException(ex, ComposableReportErrorCode.COMPOSABLE_REPORT_FILE_OUTPUT_EMPTY);
        }
        return output;
    }

    public void deleteLocalTempFiles() {
        FileUtils.deleteQuietly(folder);
    }

    private static void checkInterrupted() throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
    }
}
