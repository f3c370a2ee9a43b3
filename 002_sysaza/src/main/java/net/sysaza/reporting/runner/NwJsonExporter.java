package net.sysaza.reporting.runner;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintFrame;
import net.sf.jasperreports.engine.JRPrintImage;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JROrigin;
import net.sf.jasperreports.engine.JasperPrint;

import org.bson.Document;

/**
 * Writes the NWJSON of a filled report: {"content":[item...]}, one item a printed element (the
 * elements of frames taken out of them), page by page in print order. An item holds its band,
 * page (from 1), position and size on the page, its text, an id stable across fills of the same
 * design (the element's key, else its place in the design), the report it came from and its
 * group, and the nw.* properties the JRXML gives the element (calculation, reference,
 * jrsJsonPath, contentType; the type defaults to text, image or graphic).
 */
final class NwJsonExporter {

    private NwJsonExporter() {
    }

    static void export(JasperPrint jasperPrint, String reportName, OutputStream out) throws IOException {
        List<Document> content = new ArrayList<>();
        List<JRPrintPage> pages = jasperPrint.getPages();
        for (int page = 0; page < pages.size(); page++) {
            addElements(pages.get(page).getElements(), page + 1, 0, 0, reportName, content);
        }
        out.write(new Document("content", content).toJson().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static void addElements(List<JRPrintElement> elements, int page, int offsetX, int offsetY, String reportName,
                                    List<Document> content) {
        for (JRPrintElement element : elements) {
            if (element instanceof JRPrintFrame) {
                addElements(((JRPrintFrame) element).getElements(), page, offsetX + element.getX(), offsetY + element.getY(),
                            reportName, content);
                continue;
            }
            JROrigin origin = element.getOrigin();
            String type = element instanceof JRPrintText ? "text" : element instanceof JRPrintImage ? "image" : "graphic";
            content.add(new Document("band", origin == null ? null : origin.getBandTypeValue().getName())
                            .append("page", page)
                            .append("x", offsetX + element.getX())
                            .append("y", offsetY + element.getY())
                            .append("width", element.getWidth())
                            .append("height", element.getHeight())
                            .append("value", element instanceof JRPrintText ? ((JRPrintText) element).getFullText() : null)
                            .append("contentItemId", element.getKey() != null ? element.getKey() : "e" + element.getSourceElementId())
                            .append("sourceReportName", origin == null || origin.getReportName() == null ? reportName : origin.getReportName())
                            .append("jrsJsonPath", property(element, "jrsJsonPath", null))
                            .append("calculation", property(element, "calculation", null))
                            .append("reference", property(element, "reference", null))
                            .append("contentType", property(element, "contentType", type))
                            .append("group", origin == null ? null : origin.getGroupName()));
        }
    }

    private static String property(JRPrintElement element, String name, String defaultValue) {
        String value = element.hasProperties() ? element.getPropertiesMap().getProperty("nw." + name) : null;
        return value != null ? value : defaultValue;
    }
}
