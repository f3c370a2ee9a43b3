/*
 * Exercises the report execution jobs through the start's command line. Each test inserts a
 * SUBMITTED ReportExecutions row, submits V2_EXECUTE_REPORT or V2_EXECUTE_COMPOSABLE_REPORT for it
 * and waits up to 90 seconds. It then checks the job's answer, the updated row and the attachments
 * written for that row. records seeds three customers, two driver rows and JRXML reports, some of
 * them variants that fail to compile or to query, while attachments, content and pdfText read the
 * outputs back. Because the customer data is fixed, names, cities, counts, item positions and page
 * counts can be asserted exactly.
 */
package net.sysaza.reporting.executions;

import static net.sysaza.start.StartHelper.context;
import static net.sysaza.start.StartHelper.fetch;
import static net.sysaza.start.StartHelper.insert;
import static net.sysaza.start.StartHelper.run;
import static net.sysaza.start.StartHelper.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.attachment.AttachmentCrossReference;
import net.sysaza.dataaccess.attachment.AttachmentService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.nwdbimpl.NwDbTables;
import net.sysaza.start.SysazaStart;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The report jobs typed at the start, over the customers of RptTestCustomers and reports whose
 * JRXML lists them (one with a sub-report by repo: name).
 */
class ReportJobsTest {

    /**
     * Lists name and city per customer ordered by name, prints the run's locale tag in the title,
     * tags the city with the nw.reference City, and pulls RptCityCounts into the summary by its
     * repo: name, passing on the schema and the connection.
     */
    static final String CUSTOMERS = """
        <jasperReport xmlns="http://jasperreports.sourceforge.net/jasperreports" name="RptCustomers" pageWidth="595" pageHeight="842" columnWidth="555" leftMargin="20" rightMargin="20" topMargin="20" bottomMargin="20">
          <parameter name="NwSchema" class="java.lang.String"/>
          <queryString><![CDATA[SELECT data->>'Name' AS name, data->>'City' AS city FROM $P!{NwSchema}rpttestcustomers" ORDER BY 1]]></queryString>
          <field name="name" class="java.lang.String"/>
          <field name="city" class="java.lang.String"/>
          <title><band height="30"><textField><reportElement key="locale" x="0" y="0" width="555" height="24"/><textFieldExpression><![CDATA[$P{REPORT_LOCALE}.toLanguageTag()]]></textFieldExpression></textField></band></title>
          <detail><band height="20">
            <textField><reportElement key="name" x="0" y="0" width="300" height="20"/><textFieldExpression><![CDATA[$F{name}]]></textFieldExpression></textField>
            <textField><reportElement key="city" x="300" y="0" width="255" height="20"><property name="nw.reference" value="City"/></reportElement><textFieldExpression><![CDATA[$F{city}]]></textFieldExpression></textField>
          </band></detail>
          <summary><band height="40"><subreport><reportElement x="0" y="10" width="555" height="20"/>
            <subreportParameter name="NwSchema"><subreportParameterExpression><![CDATA[$P{NwSchema}]]></subreportParameterExpression></subreportParameter>
            <connectionExpression><![CDATA[$P{REPORT_CONNECTION}]]></connectionExpression>
            <subreportExpression><![CDATA["repo:RptCityCounts.jrxml"]]></subreportExpression>
          </subreport></band></summary>
        </jasperReport>""";

    /**
     * Zero margins and a 555 page width fit it into the parent's column; each row reads like "In
     * Lisbon: 2".
     */
    static final String CITY_COUNTS = """
        <jasperReport xmlns="http://jasperreports.sourceforge.net/jasperreports" name="RptCityCounts" pageWidth="555" pageHeight="842" columnWidth="555" leftMargin="0" rightMargin="0" topMargin="0" bottomMargin="0">
          <parameter name="NwSchema" class="java.lang.String"/>
          <queryString><![CDATA[SELECT data->>'City' AS city, count(*)::int AS n FROM $P!{NwSchema}rpttestcustomers" GROUP BY 1 ORDER BY 1]]></queryString>
          <field name="city" class="java.lang.String"/>
          <field name="n" class="java.lang.Integer"/>
          <detail><band height="16"><textField><reportElement key="count" x="0" y="0" width="400" height="16"/><textFieldExpression><![CDATA["In " + $F{city} + ": " + $F{n}]]></textFieldExpression></textField></band></detail>
        </jasperReport>""";

    /**
     * Filtered by the City parameter, which the composable report fills from each driver row.
     */
    static final String CITY_CUSTOMERS = """
        <jasperReport xmlns="http://jasperreports.sourceforge.net/jasperreports" name="RptCityCustomers" pageWidth="595" pageHeight="842" columnWidth="555" leftMargin="20" rightMargin="20" topMargin="20" bottomMargin="20">
          <parameter name="NwSchema" class="java.lang.String"/>
          <parameter name="City" class="java.lang.String"/>
          <queryString><![CDATA[SELECT data->>'Name' AS name FROM $P!{NwSchema}rpttestcustomers" WHERE data->>'City' = $P{City} ORDER BY 1]]></queryString>
          <field name="name" class="java.lang.String"/>
          <detail><band height="20"><textField><reportElement x="0" y="0" width="555" height="20"/><textFieldExpression><![CDATA[$F{name}]]></textFieldExpression></textField></band></detail>
        </jasperReport>""";

    @BeforeAll
    static void records() throws Exception {
        SysazaStart.register();
        // RptTestNoDrivers is created but nothing is inserted into it here, so it serves as the
        // empty data source.
        for (String table : List.of("RptTestCustomers", "RptTestDrivers", "RptTestNoDrivers", "Reports", "ReportExecutions")) {
            NwDbTables.ensureTable(BdmType.TENANT, table);
        }
        sql("DELETE FROM tenant.rpttestcustomers");
        sql("DELETE FROM tenant.rpttestdrivers");
        // Removes every report whose name starts with Rpt, which covers all reports inserted
        // below.
        sql("DELETE FROM tenant.reports WHERE data->>'ReportName' LIKE 'Rpt%'");
        // Two customers in Lisbon and one in Porto give the sub-report rows In Lisbon: 2 and In
        // Porto: 1.
        for (String[] customer : new String[][] {{"Alice Archer", "Lisbon"}, {"Bruno Baker", "Porto"}, {"Carla Cruz", "Lisbon"}}) {
            insert("RptTestCustomers", new Document("Name", customer[0]).append("City", customer[1]));
        }
        // Seq sets the order of the composable steps: Lisbon first, then Porto.
        insert("RptTestDrivers", new Document("City", "Lisbon").append("Seq", 1));
        insert("RptTestDrivers", new Document("City", "Porto").append("Seq", 2));
        report("RptCustomers", CUSTOMERS);
        report("RptCityCounts", CITY_COUNTS);
        report("RptCityCustomers", CITY_CUSTOMERS);
        // Refers to an undeclared field, so the run fails with "Field not found : nosuchfield".
        report("RptBroken", CITY_COUNTS.replace("$F{city}", "$F{nosuchfield}"));
        // Compiles, but fails once its query runs, because the table does not exist.
        report("RptBadQuery", CITY_COUNTS.replace("rpttestcustomers", "nosuchtable"));
        // 500 generated rows of 20 points on a page with 802 points between the margins fit 40 to
        // a page, so 500 / 40 = 12.5 rounds up to 13 pages.
        report("RptNumbers", CITY_CUSTOMERS.replace("data->>'Name' AS name FROM $P!{NwSchema}rpttestcustomers\" WHERE data->>'City' = $P{City} ORDER BY 1",
            "'Row ' || g AS name FROM generate_series(1, 500) g"));
        // Defined by ReportJson instead of JRXML; its page layout asks for CSV only.
        insert("Reports", new Document("ReportName", "RptBuilder").append("ReportExternallyDefined", false)
            .append("ReportJson", Document.parse("{table:'rpttestcustomers', columns:[{field:'Name'}], page:{outputFormats:['CSV']}}")));
    }

    static void report(String name, String jrxml) throws Exception {
        insert("Reports", new Document("ReportName", name).append("ReportExternallyDefined", true).append("Jrxml", jrxml));
    }

    /**
     * Each run needs its own SUBMITTED execution row, which the job finds by the returned nwId.
     */
    static String execution(String reportName, String json) throws Exception {
        return insert("ReportExecutions", Document.parse(json).append("ReportName", reportName)
            .append("ReportExecutionStatus", "SUBMITTED"));
    }

    static Document row(String id) throws Exception {
        return fetch("ReportExecutions", new Document("nwId", id)).get(0);
    }

    /** The endings (after the last '_') of the execution's attachment names, sorted. */
    static List<String> attachments(String id) {
        // A name ending "_en-US.pdf" yields "en-US.pdf", so the assertions see only the locale and
        // the format.
        try (NwContext ctx = context()) {
            return AttachmentService.getService().getDescriptorListing(ctx, "ReportExecutions", id).stream()
                .map(AttachmentCrossReference::getAttachmentName).map(n -> n.substring(n.lastIndexOf('_') + 1)).sorted()
                .collect(Collectors.toList());
        }
    }

    static byte[] content(String id, String ending) throws IOException {
        try (NwContext ctx = context()) {
            // Returns the first attachment whose name ends with the given text, so callers pass an
            // ending only one output has, such as pt-PT.nwjson when two locales were run.
            for (AttachmentCrossReference att : AttachmentService.getService().getDescriptorListing(ctx, "ReportExecutions", id)) {
                if (att.getAttachmentName().endsWith(ending)) {
                    try (InputStream in = AttachmentService.getService().downloadAttachment(ctx, att)) {
                        return in.readAllBytes();
                    }
                }
            }
        }
        // Reached only when no attachment name matches.
        throw new AssertionError("no attachment " + ending + " on " + id);
    }

    static String pdfText(byte[] pdf) throws IOException {
        PdfReader reader = new PdfReader(pdf);
        StringBuilder text = new StringBuilder();
        // PDF pages are numbered from 1; a newline separates the text of each page.
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            text.append(new PdfTextExtractor(reader).getTextFromPage(page)).append('\n');
        }
        return text.toString();
    }

    @Test
    void reportRunAttachesItsOutputs() throws Exception {
        // Empty parameters, three formats and one locale; OutputFormats keeps the requested order,
        // while the attachment listing is sorted.
        String id = execution("RptCustomers", "{ReportParameters:{}, ReportExportFormats:['PDF','CSV','NWJSON'], ReportLocales:['en-US']}");
        Document job = run("submit V2_EXECUTE_REPORT {ReportExecutionId:'" + id + "'}", 90);
        assertEquals("SUCCESS", job.getString("Status"), job.toJson());
        assertEquals("SUCCESS", job.get("Results", Document.class).getString("ReportExecutionStatus"));
        Document row = row(id);
        assertEquals("SUCCESS", row.getString("ReportExecutionStatus"));
        assertEquals(List.of("PDF", "CSV", "NWJSON"), row.getList("OutputFormats", String.class));
        assertEquals(List.of("en-US.csv", "en-US.nwjson", "en-US.pdf"), attachments(id));
        String pdf = pdfText(content(id, ".pdf"));
        // In Lisbon: 2 comes from the sub-report, so this also shows the sub-report was filled
        // inside the summary.
        assertTrue(pdf.contains("Alice Archer") && pdf.contains("Bruno Baker") && pdf.contains("In Lisbon: 2"), pdf);
        // The CSV holds the title's locale and the sub-report's counts with an empty second
        // column, such as "en-US," and "In Porto: 1,".
        List<String> csv = List.of(new String(content(id, ".csv"), StandardCharsets.UTF_8).split("\n"));
        assertTrue(csv.containsAll(List.of("en-US,", "Alice Archer,Lisbon", "Bruno Baker,Porto", "Carla Cruz,Lisbon", "In Porto: 1,")), csv.toString());
    }

    @Test
    void nwjsonHoldsThePositionedItemsOfEveryBandAndSubReport() throws Exception {
        String id = execution("RptCustomers", "{ReportExportFormats:['NWJSON']}");
        assertEquals("SUCCESS", run("submit V2_EXECUTE_REPORT {ReportExecutionId:'" + id + "'}", 90).getString("Status"));
        List<Document> items = Document.parse(new String(content(id, ".nwjson"), StandardCharsets.UTF_8)).getList("content", Document.class);
        Document bruno = items.stream().filter(i -> "Bruno Baker".equals(i.getString("value"))).findFirst().orElseThrow();
        // x 20 is the left margin; y 70 is the top margin of 20, plus the 30-point title, plus one
        // 20-point row for Alice Archer, who sorts before Bruno Baker.
        assertEquals(List.of("detail", 1, 20, 70, 300, 20, "name", "RptCustomers"), List.of(bruno.getString("band"), bruno.get("page"),
            bruno.get("x"), bruno.get("y"), bruno.get("width"), bruno.get("height"), bruno.getString("contentItemId"),
            bruno.getString("sourceReportName")));
        assertEquals("text", bruno.getString("contentType"));
        // The city field follows the name in the detail band, so it is the next item, and it
        // carries the nw.reference value City.
        Document porto = items.get(items.indexOf(bruno) + 1);
        assertEquals(List.of("Porto", "City"), List.of(porto.getString("value"), porto.getString("reference")));
        // Items from the sub-report carry the sub-report's name and its element key.
        Document count = items.stream().filter(i -> "In Porto: 1".equals(i.getString("value"))).findFirst().orElseThrow();
        assertEquals("RptCityCounts", count.getString("sourceReportName"));
        assertEquals("count", count.getString("contentItemId"));
    }

    @Test
    void outputFormatsComeFromTheRequestElseTheReportElseAll() throws Exception {
        // Format names match without regard to case and unknown names are dropped, which leaves
        // csv only.
        String csvOnly = execution("RptCustomers", "{ReportExportFormats:['csv', 'nonsense']}");
        run("submit V2_EXECUTE_REPORT {ReportExecutionId:'" + csvOnly + "'}", 90);
        assertEquals(List.of("en-US.csv"), attachments(csvOnly));

        // With no formats in the request, this JRXML report gets all five.
        String all = execution("RptCustomers", "{}");
        run("submit V2_EXECUTE_REPORT {ReportExecutionId:'" + all + "'}", 90);
        assertEquals(List.of("en-US.csv", "en-US.html", "en-US.nwjson", "en-US.pdf", "en-US.xlsx"), attachments(all));

        // RptBuilder has no formats in its request, so its ReportJson page layout supplies CSV,
        // which is also written back to OutputFormats.
        String fromLayout = execution("RptBuilder", "{}");
        assertEquals("SUCCESS", run("submit V2_EXECUTE_REPORT {ReportExecutionId:'" + fromLayout + "'}", 90).getString("Status"));
        assertEquals(List.of("en-US.csv"), attachments(fromLayout));
        assertEquals(List.of("CSV"), row(fromLayout).getList("OutputFormats", String.class));
    }

    @Test
    void eachLocaleIsRunAndNamedOnItsOutputs() throws Exception {
        // Each locale is run once and named on its attachment; the pt-PT output's title holds
        // pt-PT, matched in the JSON's form with a space after the colon.
        String id = execution("RptCustomers", "{ReportExportFormats:['NWJSON'], ReportLocales:['en-US', 'pt-PT']}");
        run("submit V2_EXECUTE_REPORT {ReportExecutionId:'" + id + "'}", 90);
        assertEquals(List.of("en-US.nwjson", "pt-PT.nwjson"), attachments(id));
        assertTrue(new String(content(id, "pt-PT.nwjson"), StandardCharsets.UTF_8).contains("\"value\": \"pt-PT\""));

        // Without ReportLocales, a ReportLocale parameter becomes the single locale and is written
        // back to the row.
        String fromParameter = execution("RptCustomers", "{ReportExportFormats:['NWJSON'], ReportParameters:{ReportLocale:'fr-FR'}}");
        run("submit V2_EXECUTE_REPORT {ReportExecutionId:'" + fromParameter + "'}", 90);
        assertEquals(List.of("fr-FR"), row(fromParameter).getList("ReportLocales", String.class));
        assertEquals(List.of("fr-FR.nwjson"), attachments(fromParameter));
    }

    @Test
    void aReportThatDoesNotCompileOrFillFailsWithTheReason() throws Exception {
        String broken = execution("RptBroken", "{ReportExportFormats:['PDF']}");
        // The job answers FAILED while the row's status reads FAILURE, and the engine's message is
        // kept in ErrorMessage.
        Document job = run("submit V2_EXECUTE_REPORT {ReportExecutionId:'" + broken + "'}", 90);
        assertEquals("FAILED", job.getString("Status"));
        assertEquals("FAILURE", row(broken).getString("ReportExecutionStatus"));
        assertTrue(row(broken).getString("ErrorMessage").contains("Field not found : nosuchfield"), row(broken).getString("ErrorMessage"));

        String badQuery = execution("RptBadQuery", "{ReportExportFormats:['PDF']}");
        assertEquals("FAILED", run("submit V2_EXECUTE_REPORT {ReportExecutionId:'" + badQuery + "'}", 90).getString("Status"));
        assertTrue(row(badQuery).getString("ErrorMessage").contains("Error running report RptBadQuery"));
        // The stored message keeps the quotes around the relation name escaped with backslashes,
        // hence the \\\" in the Java literal.
        assertTrue(row(badQuery).getString("ErrorMessage").contains("relation \\\"tenant.nosuchtable\\\" does not exist"));
        // A failed run leaves no attachments.
        assertEquals(List.of(), attachments(badQuery));
    }

    @Test
    void theFilledPagesPagedOutToFilesAreDeletedAfterTheExport() throws Exception {
        String id = execution("RptNumbers", "{ReportExportFormats:['PDF']}");
        assertEquals("SUCCESS", run("submit V2_EXECUTE_REPORT {ReportExecutionId:'" + id + "'}", 90).getString("Status"));
        // 13 is the page count worked out for RptNumbers in records.
        assertEquals(13, new PdfReader(content(id, ".pdf")).getNumberOfPages());
        // Looks in the working directory for files whose names start with virt; none may remain
        // after the export.
        try (Stream<Path> files = Files.list(Path.of("."))) {
            assertEquals(List.of(), files.map(f -> f.getFileName().toString()).filter(n -> n.startsWith("virt")).toList());
        }
    }

    @Test
    void composableReportRunsAStepADriverRowAndJoinsTheirPdfs() throws Exception {
        // One section with one report element: RptCityCustomers, whose City input is read from the
        // City field of each driver row.
        String sections = "[{sectionElements:[{elementType:'report', reportName:'RptCityCustomers',"
            + " inputs:[{inputName:'City', inputType:'field', inputValue:{reference:'City'}}]}]}]";
        String id = execution("RptComposite", "{ReportLocales:['en-US']}");
        // The drivers sorted by Seq run Lisbon, then Porto, one step each, and the step PDFs are
        // joined in that order: page 1 lists Alice Archer and Carla Cruz, page 2 lists Bruno
        // Baker.
        Document job = run("submit V2_EXECUTE_COMPOSABLE_REPORT {DataSource:{table:'RptTestDrivers'}, DataSourceSort:['Seq'],"
            + " ComposableSections:" + sections + ", ComposableReportJson:{page:{outputFormats:['PDF']}}, ReportExecutionId:'" + id + "'}", 90);
        assertEquals("SUCCESS", job.getString("Status"), job.toJson());
        assertEquals(List.of("SUCCESS", "SUCCESS"), job.getList("Steps", Document.class).stream().map(s -> s.getString("Status")).toList());
        assertEquals("SUCCESS", row(id).getString("ReportExecutionStatus"));
        PdfReader joined = new PdfReader(content(id, ".pdf"));
        assertEquals(2, joined.getNumberOfPages());
        assertTrue(new PdfTextExtractor(joined).getTextFromPage(1).contains("Carla Cruz"));
        assertTrue(new PdfTextExtractor(joined).getTextFromPage(2).contains("Bruno Baker"));

        String empty = execution("RptComposite", "{ReportLocales:['en-US']}");
        // An empty data source fails the job with a fixed message on the row.
        Document none = run("submit V2_EXECUTE_COMPOSABLE_REPORT {DataSource:{table:'RptTestNoDrivers'},"
            + " ComposableSections:" + sections + ", ComposableReportJson:{}, ReportExecutionId:'" + empty + "'}", 90);
        assertEquals("FAILED", none.getString("Status"));
        assertEquals("The data source of the composable report returned no records.", row(empty).getString("ErrorMessage"));

        // Flat data security without a data source filter keeps only this execution's driver rows.
        String secured = execution("RptComposite", "{ReportLocales:['en-US'], ReportApplyFlatDataSecurity:true}");
        // Only this row carries the secured execution's id, so a single step runs and the joined
        // PDF has one page; the Lisbon and Porto rows with no id are left out.
        insert("RptTestDrivers", new Document("City", "Porto").append("Seq", 3).append("ReportExecutionId", secured));
        Document flat = run("submit V2_EXECUTE_COMPOSABLE_REPORT {DataSource:{table:'RptTestDrivers'},"
            + " ComposableSections:" + sections + ", ComposableReportJson:{page:{outputFormats:['PDF']}}, ReportExecutionId:'" + secured + "'}", 90);
        assertEquals("SUCCESS", flat.getString("Status"), flat.toJson());
        assertEquals(1, new PdfReader(content(secured, ".pdf")).getNumberOfPages());
    }
}
