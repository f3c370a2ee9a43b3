/*
 * Runs the V2_TEMPLATE_INSTANTIATION job from the start console against an application whose table
 * TplOrders has the detail table TplOrderLines. Before each test, the settings declare that detail
 * table and an application record is inserted. After each test, both are removed. One test copies
 * a template order with two detail rows and checks the copy and its rows. The other checks the
 * failure for an unknown template id.
 */
package net.sysaza.templates.batch;

import static net.sysaza.start.StartHelper.context;
import static net.sysaza.start.StartHelper.insert;
import static net.sysaza.start.StartHelper.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.sysaza.batch.BatchRuntime;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.start.SysazaStart;
import net.sysaza.utilities.data.NwDataUtils;

import org.bson.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * V2_TEMPLATE_INSTANTIATION typed at the start, over an application whose table has a detail
 * table (declared in the settings).
 */
class InstantiateTemplateJobTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own application name
     * App<nanoTime>.
     */
    private final String suffix = String.valueOf(System.nanoTime());
    private final String table = "TplOrders";
    private final String lines = "TplOrderLines";
    /**
     * Set in declareTables and read in forgetTables to delete that same application.
     */
    private String appId;

    @BeforeAll
    static void start() {
        SysazaStart.register();
    }

    @BeforeEach
    void declareTables() throws Exception {
        // Sets the setting that makes TplOrderLines a detail table of TplOrders. It is cleared
        // after each test so it does not reach other tests in the same JVM.
        System.setProperty("Table." + lines, "TENANT," + table);
        // The application's TableSchema points at TplOrders, and its name is the TemplateAppName
        // that submit passes.
        appId = insert("Applications", new Document("ApplicationName", "App" + suffix).append("Lifecycle", "base")
            .append("TableSchema", table));
    }

    @AfterEach
    void forgetTables() throws Exception {
        System.clearProperty("Table." + lines);
        // The delete runs in a context of its own and is committed before that context closes.
        try (NwContext ctx = context()) {
            NateService.getService().createDeleteOperation(ctx, new NateRecord.Builder().table("Applications").nwId(appId).build()).execute();
            ctx.commit();
        }
    }

    private String submit(String templateId) {
        // The template id is put inside single quotes unescaped. The line's answer carries the
        // submitted job's nwId.
        return run("submit V2_TEMPLATE_INSTANTIATION {TemplateNwId:'" + templateId + "', TemplateAppName:'App" + suffix + "'}").getString("nwId");
    }

    @Test
    void templateIsCopiedWithItsDetailRows() throws Exception {
        // The TemplateName inside TemplateRecordInformation is the one quoted in the job summary.
        String template = insert(table, new Document("Name", "weekly")
            .append("TemplateRecordInformation", new Document("TemplateName", "Weekly order")));
        // Detail rows are tied to the template through nwHeaderId.
        insert(lines, new Document("nwHeaderId", template).append("Item", "a"));
        insert(lines, new Document("nwHeaderId", template).append("Item", "b"));

        String jobId = submit(template);
        Document job = run("wait " + jobId + " 30");
        assertEquals("SUCCESS", job.getString("Status"));
        // With suffix 123, the expected summary is New App123 record created based on the template
        // record: "Weekly order".
        assertEquals("New App" + suffix + " record created based on the template record: \"Weekly order\"", job.getString("Summary"));
        try (NwContext ctx = context()) {
            // The new record's id is read from the stored job's parameters as
            // InstantiatedRecordNwId.
            String copyId = NwDataUtils.objectToDocument(BatchRuntime.getServices().getRepository().query(ctx, jobId).getParameters())
                .getString("InstantiatedRecordNwId");
            assertNotEquals(template, copyId);
            Document copy = NateService.getService().createIdentityFetchOperation(ctx, table, copyId, null, true).findFirst().get().getDataDocument();
            assertEquals("weekly", copy.getString("Name"));
            // The copy keeps the template's data but drops TemplateRecordInformation. Its detail
            // rows sit under the detail table's name, in insertion order, each with nwHeaderId
            // pointing at the copy.
            assertFalse(copy.containsKey("TemplateRecordInformation"));
            List<Document> copiedLines = copy.getList(lines, Document.class);
            assertEquals(List.of("a", "b"), copiedLines.stream().map(l -> l.getString("Item")).toList());
            assertTrue(copiedLines.stream().allMatch(l -> copyId.equals(l.getString("nwHeaderId"))));
        }
    }

    @Test
    void unknownTemplateFailsWithTheCopyError() {
        // An id with no record makes the job FAILED, and the first error's ErrorMessages names
        // that id.
        Document job = run("wait " + submit("no-such-template") + " 30");
        assertEquals("FAILED", job.getString("Status"));
        assertTrue(job.getList("Errors", Document.class).get(0).getList("ErrorMessages", String.class).toString()
            .contains("No template record with id no-such-template"));
    }
}
