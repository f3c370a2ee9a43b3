package net.sysaza.customization.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.jdbc.NwDbJDBCConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbTables;
import net.sysaza.start.SysazaStart;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * V2_MERGE typed at the start, over records put in through the data layer.
 */
public class CustomizationMergeJobTest {

    private final String table = "MergeTest";

    @BeforeAll
    static void start() {
        SysazaStart.register();
    }

    public static String insert(String table, Document doc) throws Exception {
        try (NwContext ctx = new NwUserContextBuilder("admin").build()) {
            String id = NateService.getService().createInsertOperation(ctx, new NateRecord.Builder().table(table).dataDocument(doc).build())
                .execute().getNwId();
            ctx.commit();
            return id;
        }
    }

    /**
     * Empties the table of that store (the tests reuse their tables).
     */
    public static void clear(BdmType type, String table) throws Exception {
        NwDbTables.ensureTable(type, table);
        try (Connection connection = NwDbJDBCConnection.openJdbc(); Statement statement = connection.createStatement()) {
            statement.execute("DELETE FROM " + NwDbTables.qualified(type, table));
            connection.commit();
        }
    }

    static Document fetch(String table, String id) throws Exception {
        try (NwContext ctx = new NwUserContextBuilder("admin").build()) {
            return NateService.getService().createIdentityFetchOperation(ctx, table, id, null, false).findFirst().get().getDataDocument();
        }
    }

    static Document run(String line) {
        return run(line, 30);
    }

    /**
     * Submits, then waits up to the given seconds for the job's end.
     */
    public static Document run(String line, int seconds) {
        Document submitted = Document.parse(SysazaStart.execute(line));
        return Document.parse(SysazaStart.execute("wait " + submitted.getString("nwId") + " " + seconds));
    }

    @Test
    void mergeCopiesSourceFieldsAndCountsConflicts() throws Exception {
        String source = insert(table, new Document("Name", "src").append("Color", "red").append("Size", 3));
        String target1 = insert(table, new Document("Name", "t1").append("Color", "blue"));
        String target2 = insert(table, new Document("Name", "t2"));
        String merge = insert("CustomizationMerge", new Document("CustomizationMergeName", "m1").append("MergeItems", List.of(
            new Document("Table", table).append("SourceId", source).append("TargetId", target1).append("Fields", List.of("Color", "Size")),
            new Document("Table", table).append("SourceId", source).append("TargetId", target2),
            new Document("Table", table).append("SourceId", source).append("TargetId", "missing"))));

        Document job = run("submit V2_MERGE {nwId:'" + merge + "'}");
        assertEquals("SUCCESS", job.getString("Status"));
        Document results = job.get("Results", Document.class).get("Results", Document.class);
        assertEquals(2, results.getInteger("Merged"));
        assertEquals(1, results.getInteger("Conflicts"));
        assertEquals("m1: 2 merged, 1 conflicts", job.getString("Summary"));
        assertEquals("red", fetch(table, target1).getString("Color"));
        assertEquals("t1", fetch(table, target1).getString("Name"));
        assertEquals("src", fetch(table, target2).getString("Name"));
    }

    @Test
    void inlineMergerObjectIsUsedWithoutAnId() throws Exception {
        String source = insert(table, new Document("Color", "green"));
        String target = insert(table, new Document("Color", "blue"));
        Document job = run("submit V2_MERGE {MergerDoc:{Name:'inline', MergeItems:[{Table:'" + table + "', SourceId:'" + source
            + "', TargetId:'" + target + "'}]}}");
        assertEquals("SUCCESS", job.getString("Status"));
        assertEquals("green", fetch(table, target).getString("Color"));
    }

    @Test
    void noValidIdOrObjectFails() {
        Document job = run("submit V2_MERGE {nwId:'no-such-merge'}");
        assertEquals("FAILED", job.getString("Status"));
        assertTrue(job.getList("Errors", Document.class).get(0).getString("ErrorDescription").contains("valid"));
        assertEquals("FAILED", run("submit V2_MERGE {}").getString("Status"));
    }
}
