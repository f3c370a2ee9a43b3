/*
 * Checks V2_DATA_GEN through the text command interface. generator stores a RecordGenerator with
 * sequence, constant, pick and random field rules for DataGenTest. It also stores a DataGenerator
 * that repeats it count times with DeleteTableData set, then returns the submit command. suffix,
 * taken from System.nanoTime, keeps the generator names of each test instance apart.
 */
package net.sysaza.datageneration.batch;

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
 * V2_DATA_GEN typed at the start.
 */
class DataGenJobTest {

    private final String suffix = String.valueOf(System.nanoTime());
    private final String table = "DataGenTest";

    @BeforeAll
    static void start() {
        SysazaStart.register();
    }

    private String generator(long count) throws Exception {
        insert("RecordGenerator", Document.parse("{Name:'rg" + suffix + "', TableName:'" + table + "', FieldRules:["
            + "{Field:'Code', Rule:'SEQUENCE', Start:100000, Step:1}, {Field:'Kind', Rule:'CONSTANT', Value:'gen'},"
            + "{Field:'Color', Rule:'PICK', Values:['red','blue']}, {Field:'Qty', Rule:'RANDOM', Min:1, Max:5}]}"));
        insert("DataGenerator", Document.parse("{Name:'dg" + suffix + "', RecordGenerators:[{RecordGeneratorName:'rg"
            + suffix + "', RepeatCount:" + count + ", DeleteTableData:true}]}"));
        return "submit V2_DATA_GEN {DataGeneratorName:'dg" + suffix + "'}";
    }

    @Test
    void generatesEveryRecordInStepsAfterEmptyingTheTable() throws Exception {
        // An old row that DeleteTableData must remove, leaving exactly the 2,500 generated rows.
        insert(table, new Document("Code", 1).append("Kind", "old"));
        Document job = run(generator(2500), 300);
        assertEquals("SUCCESS", job.getString("Status"));
        // 2,500 records are expected to run as 3 steps.
        assertEquals(3, job.getList("Steps", Document.class).size());
        assertEquals("2500 records from 1 record generators", job.getString("Summary"));
        List<Document> rows = fetch(table, new Document());
        assertEquals(2500, rows.size());
        // As many distinct Code values as rows, so the SEQUENCE rule gives every record its own
        // code.
        assertEquals(2500, rows.stream().map(r -> r.get("Code")).distinct().count());
        assertTrue(rows.stream().allMatch(r -> "gen".equals(r.getString("Kind")) && r.get("Qty", Number.class).intValue() >= 1
            && r.get("Qty", Number.class).intValue() <= 5 && List.of("red", "blue").contains(r.getString("Color"))));
    }

    @Test
    void zoneWithoutDataGenerationIsRefused() throws Exception {
        String submit = generator(5);
        insert(table, new Document("Kind", "kept"));
        int before = fetch(table, new Document()).size();
        // Setting DataGenerationAllowed.dev to false makes the job refuse to run. finally clears
        // the property even when an assertion fails, so later tests see it unset.
        System.setProperty("DataGenerationAllowed.dev", "false");
        try {
            Document job = run(submit, 30);
            assertEquals("FAILED", job.getString("Status"));
            assertTrue(job.getList("Errors", Document.class).get(0).getString("ErrorDescription").contains("does not allow"));
        } finally {
            System.clearProperty("DataGenerationAllowed.dev");
        }
        // The row count is unchanged, so a refused job does not empty the table.
        assertEquals(before, fetch(table, new Document()).size());
    }
}
