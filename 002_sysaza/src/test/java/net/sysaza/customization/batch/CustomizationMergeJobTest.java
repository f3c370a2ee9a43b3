/*
 * Checks the V2_MERGE job through the text command interface. Records are inserted into MergeTest,
 * and the merge definition is either a stored CustomizationMerge record or an inline object. Each
 * test submits, waits up to 30 seconds, then reads back the status, the results, the summary or
 * the merged target.
 */
package net.sysaza.customization.batch;

import static net.sysaza.start.StartHelper.fetch;
import static net.sysaza.start.StartHelper.insert;
import static net.sysaza.start.StartHelper.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.sysaza.start.SysazaStart;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * V2_MERGE typed at the start, over records put in through the data layer.
 */
class CustomizationMergeJobTest {

    /**
     * Table that holds both the source and the targets of every merge item.
     */
    private final String table = "MergeTest";

    @BeforeAll
    static void start() {
        SysazaStart.register();
    }

    @Test
    void mergeCountsWhatItMergedAndTheConflicts() throws Exception {
        String source = insert(table, new Document("Name", "src").append("Color", "red").append("Size", 3));
        String target1 = insert(table, new Document("Name", "t1").append("Color", "blue"));
        String target2 = insert(table, new Document("Name", "t2"));
        // Three items share one source: target1 with Color and Size listed, target2 with no field
        // list, and a target id that does not exist. Together they must count as 2 merged and 1
        // conflict.
        String merge = insert("CustomizationMerge", new Document("CustomizationMergeName", "m1").append("MergeItems", List.of(
            new Document("Table", table).append("SourceId", source).append("TargetId", target1).append("Fields", List.of("Color", "Size")),
            new Document("Table", table).append("SourceId", source).append("TargetId", target2),
            new Document("Table", table).append("SourceId", source).append("TargetId", "missing"))));

        Document job = run("submit V2_MERGE {nwId:'" + merge + "'}", 30);
        assertEquals("SUCCESS", job.getString("Status"));
        // The counts sit in a Results document nested inside the job's own Results.
        Document results = job.get("Results", Document.class).get("Results", Document.class);
        assertEquals(2, results.getInteger("Merged"));
        assertEquals(1, results.getInteger("Conflicts"));
        assertEquals("m1: 2 merged, 1 conflicts", job.getString("Summary"));
    }

    @Test
    void inlineMergerObjectIsUsedWithoutAnId() throws Exception {
        String source = insert(table, new Document("Color", "green"));
        String target = insert(table, new Document("Color", "blue"));
        // MergerDoc carries the merge definition inline, with Name and MergeItems, so no nwId is
        // given.
        Document job = run("submit V2_MERGE {MergerDoc:{Name:'inline', MergeItems:[{Table:'" + table + "', SourceId:'" + source
            + "', TargetId:'" + target + "'}]}}", 30);
        assertEquals("SUCCESS", job.getString("Status"));
        // After the merge, the target's Color is the source's value, green.
        assertEquals("green", fetch(table, new Document("nwId", target)).get(0).getString("Color"));
    }

    @Test
    void noValidIdOrObjectFails() {
        // An id matching no merge record fails with an error that mentions 'valid', and an empty
        // parameter object also fails.
        Document job = run("submit V2_MERGE {nwId:'no-such-merge'}", 30);
        assertEquals("FAILED", job.getString("Status"));
        assertTrue(job.getList("Errors", Document.class).get(0).getString("ErrorDescription").contains("valid"));
        assertEquals("FAILED", run("submit V2_MERGE {}", 30).getString("Status"));
    }
}
