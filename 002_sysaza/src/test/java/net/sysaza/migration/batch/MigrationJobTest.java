/*
 * Runs V2_MIGRATION through the start commands against MigrationUtility records and checks the job
 * document and the copied rows. A utility names a source store, a target store and a list of
 * tables; results report a name, per-table counts and failures. targetNames reads a table in the
 * tenant core store directly through the database layer, to see what the copy wrote.
 */
package net.sysaza.migration.batch;

import static net.sysaza.start.StartHelper.insert;
import static net.sysaza.start.StartHelper.run;
import static net.sysaza.start.StartHelper.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.nwdb.nwdbimpl.NwDbTables;
import net.sysaza.start.SysazaStart;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * V2_MIGRATION typed at the start: a utility copies two tables from the tenant store to the
 * tenant core store.
 */
class MigrationJobTest {

    /**
     * Table names shared by the copy test and targetNames.
     */
    private final String tableA = "MigA";
    private final String tableB = "MigB";

    @BeforeAll
    static void start() {
        SysazaStart.register();
    }

    private static List<String> targetNames(String table) throws Exception {
        List<String> names = new ArrayList<>();
        // An admin user context and a low level query on the TENANTCORE table sorted by Name; both
        // are closed by try-with-resources.
        try (NwContext ctx = new NwUserContextBuilder("admin").build();
             NwDbQueryResultSet rs = new NwDbQueryStatementLowLevelBuilder(ctx, new NwDbTableTypeEntry(table, BdmType.TENANTCORE))
                 .setSortOrder(List.of("Name")).build().execute(NwDbConnection.getConnection(ctx, BdmType.TENANTCORE))) {
            while (rs.hasNext()) {
                // Each row's Name in sort order, so lists compare without extra sorting.
                names.add(rs.next().getString("Name"));
            }
        }
        return names;
    }

    @Test
    void utilityCopiesItsTablesAndCountsThem() throws Exception {
        for (String table : List.of(tableA, tableB)) {
            for (BdmType type : List.of(BdmType.TENANT, BdmType.TENANTCORE)) {
                // Both tables are made to exist in both stores and then emptied, so leftovers from
                // earlier runs do not change the counts.
                NwDbTables.ensureTable(type, table);
                sql("DELETE FROM " + NwDbTables.qualified(type, table));
            }
        }
        // Two rows into MigA and one into MigB, which the copy should report as 2 and 1.
        insert(tableA, new Document("Name", "a1"));
        insert(tableA, new Document("Name", "a2"));
        insert(tableB, new Document("Name", "b1"));
        // The utility copies both tables from TENANT to TENANTCORE; the job is given only its id.
        String utility = insert("MigrationUtility", new Document("MigrationName", "mig").append("Source", "TENANT")
            .append("Target", "TENANTCORE").append("Tables", List.of(tableA, tableB)));

        Document job = run("submit V2_MIGRATION {MigrationId:'" + utility + "'}", 30);
        assertEquals("SUCCESS", job.getString("Status"));
        Document results = job.get("Results", Document.class);
        assertEquals("mig", results.getString("Name"));
        // JobResults.Tables maps each table name to the rows copied.
        assertEquals(new Document(tableA, 2).append(tableB, 1), results.get("JobResults", Document.class).get("Tables", Document.class));
        assertEquals(List.of("a1", "a2"), targetNames(tableA));
        assertEquals(List.of("b1"), targetNames(tableB));
    }

    @Test
    void unknownUtilityFailsWithTheInvalidMigrationError() {
        // An id that matches no utility.
        Document job = run("submit V2_MIGRATION {MigrationId:'no-such-utility'}", 30);
        assertEquals("FAILED", job.getString("Status"));
        Document results = job.get("Results", Document.class);
        // With no utility found the job reports the fixed name "unkown" and puts the id in its
        // Error.
        assertEquals("unkown", results.getString("Name"));
        assertTrue(results.getString("Error").contains("no-such-utility"));
    }

    @Test
    void aTableThatCannotBeCopiedFailsTheJob() throws Exception {
        String utility = insert("MigrationUtility", new Document("MigrationName", "bad").append("Source", "TENANT")
            .append("Target", "TENANTCORE").append("Tables", List.of("not a table")));
        Document job = run("submit V2_MIGRATION {MigrationId:'" + utility + "'}", 30);
        assertEquals("FAILED", job.getString("Status"));
        assertEquals(1, job.get("Results", Document.class).get("JobResults", Document.class).getList("Failures", Document.class).size());
    }
}
