/*
 * Stand-in for the report builder, which turns a report builder layout (JSON) into JRXML. This
 * one lays out a plain list: {"title": TEXT, "table": TABLE, "columns": [{"field": FIELD,
 * "label": TEXT, "width": N}], "sort": [FIELD or -FIELD]}; the column form (for XLSX and CSV)
 * leaves out the title.
 */
package net.sysaza.reporting.reportbuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportBuilderErrorCode;

import org.apache.commons.lang3.StringEscapeUtils;
import org.bson.Document;

/**
 * Supplies the JRXML of a report builder report under the report's name.
 */
public class NwReportBuilderJrxmlSupplier implements Supplier<Map<String, String>> {

    private static final String NAME = "[A-Za-z_][A-Za-z0-9_]*";

    private final String reportName;
    private final String json;
    private final boolean applyFlatDataSecurity;
    private final boolean columnLayout;

    public NwReportBuilderJrxmlSupplier(NwContext nwContext, String reportName, String appName, String json,
                                        Document reportParams, boolean applyFlatDataSecurity, String reportExecutionId) {
        this(nwContext, reportName, appName, json, reportParams, applyFlatDataSecurity, reportExecutionId, false);
    }

    public NwReportBuilderJrxmlSupplier(NwContext nwContext, String reportName, String appName, String json,
                                        Document reportParams, boolean applyFlatDataSecurity, String reportExecutionId,
                                        boolean columnLayout) {
        this.reportName = reportName;
        this.json = json;
        this.applyFlatDataSecurity = applyFlatDataSecurity;
        this.columnLayout = columnLayout;
        if (applyFlatDataSecurity) {
            reportParams.put("ReportExecutionId", reportExecutionId);
        }
    }

    public NwReportBuilderJrxmlSupplier setReportSetting(Document reportSetting) {
        return this;
    }

    @Override
    public Map<String, String> get() {
        Document layout = Document.parse(json);
        String table = layout.getString("table");
        List<Document> columns = layout.getList("columns", Document.class);
        if (table == null || !table.matches(NAME) || columns == null || columns.isEmpty()) {
            throw new NwReportingRuntimeException(ReportBuilderErrorCode.MISSING_JSON);
        }
        List<String> selects = new ArrayList<>();
        StringBuilder fields = new StringBuilder();
        StringBuilder headers = new StringBuilder();
        StringBuilder details = new StringBuilder();
        int x = 0;
        for (Document column : columns) {
            String field = column.getString("field");
            if (field == null || !field.matches(NAME)) {
                throw new NwReportingRuntimeException(ReportBuilderErrorCode.MISSING_JSON);
            }
            int width = column.get("width", 100);
            String label = StringEscapeUtils.escapeXml10(column.get("label", field));
            selects.add("data->>'" + field + "' AS \"" + field + "\"");
            fields.append("<field name=\"").append(field).append("\" class=\"java.lang.String\"/>\n");
            headers.append(text(x, width, "<staticText>", "<text><![CDATA[" + label + "]]></text></staticText>"));
            details.append(text(x, width, "<textField textAdjust=\"StretchHeight\">",
                                "<textFieldExpression><![CDATA[$F{" + field + "}]]></textFieldExpression></textField>"));
            x += width;
        }
        List<String> order = new ArrayList<>();
        for (String sort : layout.getList("sort", String.class, new ArrayList<>())) {
            String field = sort.startsWith("-") ? sort.substring(1) : sort;
            if (field.matches(NAME)) {
                order.add("data->'" + field + "'" + (sort.startsWith("-") ? " DESC" : ""));
            }
        }
        String sql = "SELECT " + String.join(", ", selects) + " FROM " + BdmType.TENANT.getSchemaName() + "." + table.toLowerCase()
                     + " WHERE nwnateid = 'LIVE'"
                     + (applyFlatDataSecurity ? " AND data->>'ReportExecutionId' = $P{ReportExecutionId}" : "")
                     + (order.isEmpty() ? "" : " ORDER BY " + String.join(", ", order));
        String title = columnLayout ? "" : "<title><band height=\"30\">" + text(0, Math.max(x, 200), "<staticText>",
            "<text><![CDATA[" + StringEscapeUtils.escapeXml10(layout.get("title", reportName)) + "]]></text></staticText>")
            .replace("height=\"16\"", "height=\"24\"") + "</band></title>\n";
        String jrxml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                       + "<jasperReport xmlns=\"http://jasperreports.sourceforge.net/jasperreports\" name=\"" + reportName.replaceAll("[^A-Za-z0-9_]", "_")
                       + "\" pageWidth=\"" + Math.max(x + 40, 595) + "\" pageHeight=\"842\" columnWidth=\"" + Math.max(x, 555)
                       + "\" leftMargin=\"20\" rightMargin=\"20\" topMargin=\"20\" bottomMargin=\"20\""
                       + (columnLayout ? " isIgnorePagination=\"true\"" : "") + ">\n"
                       + (applyFlatDataSecurity ? "<parameter name=\"ReportExecutionId\" class=\"java.lang.String\"/>\n" : "")
                       + "<queryString><![CDATA[" + sql + "]]></queryString>\n"
                       + fields
                       + title
                       + "<columnHeader><band height=\"16\">" + headers + "</band></columnHeader>\n"
                       + "<detail><band height=\"16\">" + details + "</band></detail>\n"
                       + "</jasperReport>\n";
        Map<String, String> jrxmls = new HashMap<>();
        jrxmls.put(reportName, jrxml);
        return jrxmls;
    }

    private static String text(int x, int width, String open, String rest) {
        return open + "<reportElement x=\"" + x + "\" y=\"0\" width=\"" + width + "\" height=\"16\"/>" + rest;
    }
}
