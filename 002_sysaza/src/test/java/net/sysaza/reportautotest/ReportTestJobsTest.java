/*
 * Drives the report auto-test system actions through the start's command line against the
 * RatCustomers report, then checks what each action leaves on the test definition, on its results
 * and on their attachments. It also calls the comparison code directly on hand-built content
 * items. records seeds the tables once. action sends one REPORT_TEST line and polls newest until
 * the definition or the newest result meets a predicate, and attachments and named build the
 * sorted file lists the assertions compare. The static testId picks which definition both the
 * command and newest address, so a test that swaps it must restore it.
 */
package net.sysaza.reportautotest;

import static net.sysaza.start.StartHelper.context;
import static net.sysaza.start.StartHelper.insert;
import static net.sysaza.start.StartHelper.run;
import static net.sysaza.start.StartHelper.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.attachment.AttachmentCrossReference;
import net.sysaza.dataaccess.attachment.AttachmentService;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.nwdbimpl.NwDbTables;
import net.sysaza.start.SysazaStart;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The report test actions typed at the start over the report RatCustomers (the customers of
 * RatTestCustomers), then the rules the comparison of a run with its golden report rests on.
 */
class ReportTestJobsTest {

    /**
     * The title prints System.nanoTime and is marked with the system content type, so every run
     * yields a different title value; the golden comparison can still pass because system items
     * compare as equal whatever their value (see the last check in
     * itemsCompareByTheirValidationOptions). The Region parameter is filled from the definition's
     * NWATRInputs, so only the North rows are listed.
     */
    static final String REPORT = """
        <jasperReport xmlns="http://jasperreports.sourceforge.net/jasperreports" name="RatCustomers" pageWidth="595" pageHeight="842" columnWidth="555" leftMargin="20" rightMargin="20" topMargin="20" bottomMargin="20">
          <parameter name="NwSchema" class="java.lang.String"/>
          <parameter name="Region" class="java.lang.String"/>
          <queryString><![CDATA[SELECT data->>'Name' AS name FROM $P!{NwSchema}rattestcustomers" WHERE data->>'Region' = $P{Region} ORDER BY data->>'No']]></queryString>
          <field name="name" class="java.lang.String"/>
          <title><band height="30"><textField><reportElement key="printed" x="0" y="0" width="555" height="24"><property name="nw.contentType" value="system"/></reportElement><textFieldExpression><![CDATA[String.valueOf(System.nanoTime())]]></textFieldExpression></textField></band></title>
          <detail><band height="20"><textField><reportElement key="name" x="0" y="0" width="555" height="20"/><textFieldExpression><![CDATA[$F{name}]]></textFieldExpression></textField></band></detail>
        </jasperReport>""";

    /**
     * nwId of the ratCustomers definition, set once in records; every command and every definition
     * lookup uses it.
     */
    static String testId;

    @BeforeAll
    static void records() throws Exception {
        // Runs once before all tests: it registers the start, makes sure each table exists, then
        // deletes only the rows an earlier run could have left, keyed by the same names inserted
        // below, so reruns start from the same data.
        SysazaStart.register();
        for (String table : List.of("RatTestCustomers", "Reports", "ReportExecutions", "NWATRReportTest", "NWATRTestResults")) {
            NwDbTables.ensureTable(BdmType.TENANT, table);
        }
        NwDbTables.ensureTable(BdmType.TENANTCORE, "DataItems");
        sql("DELETE FROM tenant.rattestcustomers");
        sql("DELETE FROM tenant.reports WHERE data->>'ReportName' = 'RatCustomers'");
        sql("DELETE FROM tenant.nwatrreporttest WHERE data->>'NWATRTestName' = 'ratCustomers'");
        sql("DELETE FROM tenantcore.dataitems WHERE data->>'DataItem' = 'Region'");
        // Registers Region as a Text data item; the definition's NWATRInputs names it, with North
        // as its value.
        insert("DataItems", new Document("DataItem", "Region").append("DataItemType", "Text"));
        // no is pre-incremented, so the North customers get No 1, 2 and 3, the order the report
        // sorts by; Dora South gets 9 and is filtered out by the Region parameter.
        int no = 0;
        for (String name : List.of("Alice Archer", "Bruno Baker", "Carla Cruz")) {
            insert("RatTestCustomers", new Document("No", ++no).append("Name", name).append("Region", "North"));
        }
        insert("RatTestCustomers", new Document("No", 9).append("Name", "Dora South").append("Region", "South"));
        insert("Reports", new Document("ReportName", "RatCustomers").append("ReportExternallyDefined", true).append("Jrxml", REPORT));
        // The definition asks for all three validation options and supplies Region=North; its
        // returned nwId is what every later command carries.
        testId = insert("NWATRReportTest", Document.parse("{NWATRTestName:'ratCustomers', NWATRReportNameLookup:'RatCustomers',"
            + " ReportAppName:'Sales', SystemGroup:'Sales', Lifecycle:'base', NWATRValidationOptions:['MODEL','POSITIONAL','LABEL'],"
            + " NWATRInputs:[{NWATRInputName:'Region', NWATRInputValue:{dataItemValue:'North'}}]}"));
    }

    /** Runs the action; waits until the definition (or the newest result) satisfies the check. */
    static Document action(String action, String table, Predicate<Document> done) throws Exception {
        // before is read before the command is sent, so the predicate can exclude a result that
        // already existed.
        Document before = newest(table);
        // Result records accumulate, so without this a PASSED record from an earlier RUN would
        // satisfy the wait at once. The definition table holds one record that changes in place,
        // so there the caller's predicate must depend on a flag the action changes.
        if (table.equals("NWATRTestResults") && before != null) {
            done = done.and(d -> !d.getString("nwId").equals(before.getString("nwId")));
        }
        // The command only queues a job; its answer must carry a JobId, and the job's effect is
        // seen only by polling.
        Document answer = run("sys REPORT_TEST {NWATRSystemAction:'" + action + "', NWATTestId:'" + testId + "', Lifecycle:'base'}");
        assertTrue(answer.containsKey("JobId"), answer.toJson());
        // 300 polls 100 ms apart give the job about 30 seconds; on timeout the error shows the
        // last record seen, or null.
        for (int i = 0; i < 300; i++) {
            Document record = newest(table);
            if (record != null && done.test(record)) {
                return record;
            }
            Thread.sleep(100);
        }
        throw new AssertionError(action + " did not finish: " + newest(table));
    }

    static Document newest(String table) throws Exception {
        try (NwContext ctx = context()) {
            // The definition is found by its nwId, results by the test name ratCustomers whatever
            // testId holds; sorting by -nwCreatedDate makes findFirst return the newest match, or
            // null when there is none.
            Document filter = table.equals("NWATRReportTest") ? new Document("nwId", testId) : new Document("NWATRTestName", "ratCustomers");
            return NateService.getService().createFetchOperation(ctx, new FetchSpecification.Builder()
                .setTable(table).setFilterCriteria(filter).setSortOrder(List.of("-nwCreatedDate")).build()).findFirst()
                .map(r -> r.getDataDocument()).orElse(null);
        }
    }

    /**
     * Names of the attachments on one record, sorted so they can be compared with named(...).
     */
    static List<String> attachments(String table, String id) {
        try (NwContext ctx = context()) {
            return AttachmentService.getService().getDescriptorListing(ctx, table, id).stream()
                .map(AttachmentCrossReference::getAttachmentName).sorted().collect(Collectors.toList());
        }
    }

    /**
     * Kept in alphabetical order so that named(...) equals a sorted attachment listing.
     */
    static final List<String> FORMATS = List.of("csv", "html", "nwjson", "pdf", "xlsx");

    /**
     * For example named("silver") gives silver.csv, silver.html, silver.nwjson, silver.pdf and
     * silver.xlsx.
     */
    static List<String> named(String base) {
        return FORMATS.stream().map(f -> base + "." + f).collect(Collectors.toList());
    }

    @Test
    void goldenReportIsMadeSavedAndRunAgainst() throws Exception {
        // GEN_GOLDEN runs the report, leaves one silver file per format on the definition and
        // raises NWATRSilverReportAvailable.
        action("GEN_GOLDEN", "NWATRReportTest", d -> d.getBoolean("NWATRSilverReportAvailable", false));
        assertEquals(named("silver"), attachments("NWATRReportTest", testId));

        // SAVE_SILVER turns the silver files into golden ones: the silver flag drops,
        // NWATRSetupComplete rises and the attachment names change from silver to golden.
        Document saved = action("SAVE_SILVER", "NWATRReportTest", d -> d.getBoolean("NWATRSetupComplete", false));
        assertFalse(saved.getBoolean("NWATRSilverReportAvailable"));
        assertEquals(named("golden"), attachments("NWATRReportTest", testId));

        // A fresh silver report is made after saving; SAVE_SILVER cleared the flag, so the
        // predicate cannot match the old state, and the silver report is left for DISCARD_SILVER
        // below.
        action("GEN_GOLDEN", "NWATRReportTest", d -> d.getBoolean("NWATRSilverReportAvailable", false));
        // Waiting for either final status lets the assertion show a FAILED result with its JSON
        // instead of timing out.
        Document passed = action("RUN", "NWATRTestResults", d -> "PASSED".equals(d.getString("NWATRResultStatus"))
            || "FAILED".equals(d.getString("NWATRResultStatus")));
        assertEquals("PASSED", passed.getString("NWATRResultStatus"), passed.toJson());
        List<String> resultFiles = attachments("NWATRTestResults", passed.getString("nwId"));
        // Ten files means the five golden files plus five more written by the run itself.
        assertTrue(resultFiles.containsAll(named("golden")) && resultFiles.size() == 10, resultFiles.toString());

        // Renames one North customer so the next run differs from the golden report in one detail
        // value; the jsonb merge (||) keeps the row's other fields.
        sql("UPDATE tenant.rattestcustomers SET data = data || '{\"Name\":\"Bruna Baker\"}' WHERE data->>'Name' = 'Bruno Baker'");
        try {
            Document failed = action("RUN", "NWATRTestResults", d -> "PASSED".equals(d.getString("NWATRResultStatus"))
                || "FAILED".equals(d.getString("NWATRResultStatus")));
            assertEquals("FAILED", failed.getString("NWATRResultStatus"));
            String detail = failed.getString("NWATLBRunResultFailureDetail");
            // The failure detail must name both the golden and the new value, and must leave out
            // Carla Cruz, whose row did not change.
            assertTrue(detail.contains("Bruno Baker") && detail.contains("Bruna Baker") && !detail.contains("Carla Cruz"), detail);
        } finally {
            // Restores the name even when an assertion above fails, so later runs compare against
            // the golden data again.
            sql("UPDATE tenant.rattestcustomers SET data = data || '{\"Name\":\"Bruno Baker\"}' WHERE data->>'Name' = 'Bruna Baker'");
        }

        // DISCARD_SILVER clears the silver flag (the default true makes a missing flag count as
        // not yet done) and leaves the saved golden files and the finished setup in place.
        Document discarded = action("DISCARD_SILVER", "NWATRReportTest", d -> !d.getBoolean("NWATRSilverReportAvailable", true));
        assertTrue(discarded.getBoolean("NWATRSetupComplete"));
        assertEquals(named("golden"), attachments("NWATRReportTest", testId));
    }

    @Test
    void goldenAttachmentPutInByHandCompletesTheSetup() throws Exception {
        // A second definition with no inputs or options; only the golden.nwjson uploaded below
        // gives it a golden report.
        String other = insert("NWATRReportTest", Document.parse("{NWATRTestName:'ratByHand', NWATRReportNameLookup:'RatCustomers',"
            + " ReportAppName:'Sales', SystemGroup:'Sales', Lifecycle:'base'}"));
        String saved = testId;
        // action and newest read testId, so it is pointed at the new definition here and restored
        // in finally for the other tests.
        testId = other;
        try (NwContext ctx = context()) {
            // The uploaded golden content is an empty content list; GEN_GOLDEN_ATTACHMENT must
            // then mark the setup complete from that file alone.
            byte[] golden = "{\"content\":[]}".getBytes(StandardCharsets.UTF_8);
            AttachmentService.getService().uploadAttachment(ctx, new AttachmentCrossReference.Builder().setOwningTable("NWATRReportTest")
                .setOwningId(other).setAttachmentName("golden.nwjson").setFileSize(golden.length).build(), new ByteArrayInputStream(golden));
            assertTrue(action("GEN_GOLDEN_ATTACHMENT", "NWATRReportTest", d -> d.getBoolean("NWATRSetupComplete", false))
                .getBoolean("NWATRSetupComplete"));
        } finally {
            testId = saved;
        }
    }

    /**
     * Builds a content item document; y, width and height are fixed, so only band, page, id, value
     * and x vary between the items compared.
     */
    static Document item(String band, int page, String id, String value, int x) {
        return new Document("band", band).append("page", page).append("contentItemId", id).append("value", value)
            .append("x", x).append("y", 0).append("width", 10).append("height", 10);
    }

    /**
     * With no options the set is empty, so only what is compared regardless of options decides the
     * result.
     */
    static boolean same(Document golden, Document test, ReportAutoTestValidationOptions... options) throws Exception {
        return ContentItem.fromDocument(golden).equals(ContentItem.fromDocument(test), Set.of(options));
    }

    @Test
    void itemsCompareByTheirValidationOptions() throws Exception {
        Document golden = item("detail", 1, "c1", "x", 0);
        // MODEL compares the value and not the position, POSITIONAL the reverse, as the next three
        // checks show with values x/y and x 0/5.
        assertFalse(same(golden, item("detail", 1, "c1", "y", 0), ReportAutoTestValidationOptions.MODEL));
        assertTrue(same(golden, item("detail", 1, "c1", "y", 0), ReportAutoTestValidationOptions.POSITIONAL));
        assertFalse(same(golden, item("detail", 1, "c1", "x", 5), ReportAutoTestValidationOptions.POSITIONAL));
        assertTrue(same(golden, item("detail", 1, "c1", "x", 5), ReportAutoTestValidationOptions.MODEL));
        // With no options, a different page alone makes the items unequal.
        assertFalse(same(golden, item("detail", 2, "c1", "x", 0)));

        // Items calculated as fieldLabel differ here only in their label text: MODEL ignores that,
        // LABEL does not.
        Document label = item("detail", 1, "c1", "Name", 0).append("calculation", "fieldLabel");
        Document renamed = item("detail", 1, "c1", "Full name", 0).append("calculation", "fieldLabel");
        assertTrue(same(label, renamed, ReportAutoTestValidationOptions.MODEL));
        assertFalse(same(label, renamed, ReportAutoTestValidationOptions.LABEL));

        // System items, such as the printed title, compare as equal under every option even though
        // page, id, value and x all differ.
        Document system = item("title", 1, "t", "12:00", 0).append("contentType", "system");
        assertTrue(same(system, item("title", 3, "u", "12:01", 9).append("contentType", "system"),
            ReportAutoTestValidationOptions.values()));
    }

    @Test
    void aMissingBandOrPageFailsTheComparison() throws Exception {
        try (NwContext ctx = context()) {
            Document definition = Document.parse("{nwId:'d', NWATRTestName:'cmp', NWATRReportNameLookup:'R', ReportAppName:'A',"
                + " SystemGroup:'S', Lifecycle:'base', NWATRValidationOptions:['MODEL']}");
            // The golden content has a detail item on page 1 and a summary item on page 2.
            Document golden = new Document("content", List.of(item("detail", 1, "c1", "x", 0), item("summary", 2, "s", "3", 0)));
            assertTrue(compare(ctx, definition, golden, golden));
            // Dropping the summary item fails the comparison, and so does moving it to page 1 with
            // the same value.
            assertFalse(compare(ctx, definition, golden, new Document("content", List.of(item("detail", 1, "c1", "x", 0)))));
            assertFalse(compare(ctx, definition, golden, new Document("content", List.of(item("detail", 1, "c1", "x", 0),
                item("summary", 1, "s", "3", 0)))));
        }
    }

    /**
     * Builds a RUN execution from a JSON copy of the definition, runs only compareReports on the
     * given documents and returns the final result kept in the run's stats.
     */
    static boolean compare(NwContext ctx, Document definition, Document golden, Document test) throws Exception {
        ReportAutoTestExecution execution = new ReportAutoTestExecution(ReportAutoTestDefinition.fromDocument(Document.parse(definition.toJson())),
            ReportAutoTestSystemAction.RUN);
        ReportAutoTestRunContained run = new ReportAutoTestRunContained(ctx, execution);
        run.compareReports(golden, test);
        return run.stats.determineFinalResult();
    }
}
