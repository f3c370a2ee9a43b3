/*
 * Drives the test-environment logic blocks with run, as commands typed at the start, and checks
 * their effects by reading the stored collections with fetch. One test creates an environment,
 * then tries to create it again, then updates its migration tables, then deletes it. Each step
 * depends on the rows the step before it left behind. All names carry the RUN suffix so that
 * repeated runs against the same store do not meet earlier rows.
 */
package net.sysaza.automation;

import static net.sysaza.start.StartHelper.fetch;
import static net.sysaza.start.StartHelper.insert;
import static net.sysaza.start.StartHelper.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import net.sysaza.start.SysazaStart;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The test-environment logic blocks typed at the start: create, refuse a second create, rewrite
 * the migration's DataCopy list, delete.
 */
class AutomationEnvironmentTest {

    /**
     * Random eight-character suffix shared by every name in this class, so rows from earlier runs
     * never match these queries.
     */
    static final String RUN = UUID.randomUUID().toString().substring(0, 8);

    @BeforeAll
    static void start() throws Exception {
        SysazaStart.register();
        // Two SystemGroup lookups are inserted: one enabled, one with LookupValueDisabled set. The
        // test later expects only the enabled value in FamilyFilter.
        insert("Lookups", new Document("LookupName", "SystemGroup").append("LookupValue", "on-" + RUN));
        insert("Lookups", new Document("LookupName", "SystemGroup").append("LookupValue", "off-" + RUN).append("LookupValueDisabled", true));
    }

    /**
     * Keeps DataCopy's stored order, so comparing the result to List.of checks order as well as
     * contents.
     */
    static List<String> tables(Document migration) {
        return migration.getList("DataCopy", Document.class).stream().map(copy -> copy.getString("FromTable")).toList();
    }

    @Test
    void createRefuseUpdateDelete() throws Exception {
        String cfg = "env-" + RUN;
        // Two tables are listed, and only Orders carries ProcessAttachments, so the stored copies
        // can show how a flag that was left out is kept.
        String create = "lb AutomationEnvironmentCreate {NWATTenantConfiguration:'" + cfg + "', NWATBaseZone:'base', NWATSeedZone:'seed',"
            + " NWATSeedZoneTenant:'seedTenant', NWATBaseUser:'baseUser',"
            + " NWATTablesToMigrate:[{TableSchema:'Orders', ProcessAttachments:true}, {TableSchema:'Lines'}]}";
        assertTrue(run(create).getBoolean("Success"));

        Document suite = fetch("ServerTestSuite", new Document("ServerTestSuite", cfg)).get(0);
        assertEquals("base", suite.getString("ServerTestBaseZone"));
        // The suite reaches its migration through the first ServerTestMigration entry, whose
        // MigrationUtilityName is then looked up as the migration's nwId.
        String utilityId = suite.getList("ServerTestMigration", Document.class).get(0).getString("MigrationUtilityName");
        Document migration = fetch("MigrationUtility", new Document("nwId", utilityId)).get(0);
        assertEquals("Autoseed-" + cfg, migration.getString("MigrationName"));
        assertEquals("seed", migration.getString("FromZone"));
        assertEquals("base", migration.getString("ToZone"));
        List<Object> families = migration.getList("FamilyFilter", Document.class).stream().map(f -> f.get("SystemGroup")).toList();
        assertTrue(families.contains("on-" + RUN));
        assertFalse(families.contains("off-" + RUN));
        assertEquals(List.of("Orders", "Lines"), tables(migration));
        List<Document> copies = migration.getList("DataCopy", Document.class);
        assertEquals(true, copies.get(0).get("ProcessAttachments"));
        // A flag that was not given must be absent from the stored copy, not stored as false.
        assertFalse(copies.get(1).containsKey("ProcessAttachments"));

        // The same create again must fail, name cfg in its first message, and still leave exactly
        // one migration called Autoseed- plus cfg.
        Document again = run(create);
        assertFalse(again.getBoolean("Success"));
        assertTrue(again.getList("Messages", Document.class).get(0).toJson().contains(cfg));
        assertEquals(1, fetch("MigrationUtility", new Document("MigrationName", "Autoseed-" + cfg)).size());

        assertTrue(run("lb AutomationUpdateScripts {NWATTenantConfiguration:'" + cfg + "', NWATTablesToMigrate:[{TableSchema:'Items'}]}")
            .getBoolean("Success"));
        // The update replaces DataCopy outright: sending only Items leaves neither Orders nor
        // Lines behind.
        assertEquals(List.of("Items"), tables(fetch("MigrationUtility", new Document("nwId", utilityId)).get(0)));

        // Deleting by configuration name must remove both the suite and the migration found
        // earlier through utilityId.
        assertTrue(run("lb AutomationDelete {NWATTenantConfiguration:'" + cfg + "'}").getBoolean("Success"));
        assertTrue(fetch("ServerTestSuite", new Document("ServerTestSuite", cfg)).isEmpty());
        assertTrue(fetch("MigrationUtility", new Document("nwId", utilityId)).isEmpty());
    }
}
