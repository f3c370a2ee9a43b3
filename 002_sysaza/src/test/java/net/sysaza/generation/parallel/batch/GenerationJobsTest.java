/*
 * Checks the generation jobs: single application and logic block generation, generate-all and its
 * skip rules, the hand-off to a child job past 1,000 names, and pre-generation for nightly test
 * suites. Every record the tests write carries RUN in its data, so removeRecords can delete them
 * after all tests with one LIKE match per table. Jobs that a sys or lb command queues indirectly
 * are found by sysAndWait, which looks up jobs of the given type started by the current user since
 * just before the command, expects exactly one, and waits for it.
 */
package net.sysaza.generation.parallel.batch;

import static net.sysaza.start.StartHelper.context;
import static net.sysaza.start.StartHelper.insert;
import static net.sysaza.start.StartHelper.run;
import static net.sysaza.start.StartHelper.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobStatus;
import net.sysaza.batch.BatchJobType;
import net.sysaza.batch.BatchRuntime;
import net.sysaza.batch.BatchStepContext;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.nwdbimpl.NwDbTables;
import net.sysaza.start.SysazaStart;
import net.sysaza.utilities.ConfigProperties;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The generation jobs typed at the start, and the rules of the generate-all job.
 */
class GenerationJobsTest {

    /**
     * Random eight-character tag built into names and lifecycles to mark this run's records.
     */
    static final String RUN = UUID.randomUUID().toString().substring(0, 8);
    static final String LIFE_ON = "GenOn" + RUN;
    static final String LIFE_OFF = "GenOff" + RUN;

    @BeforeAll
    static void start() {
        SysazaStart.register();
    }

    @AfterAll
    static void removeRecords() throws Exception {
        for (String table : List.of("Applications", "LogicBlocks", "Lifecycles", "GenerationLog", "NWATTestSuiteHeader",
            "NWATTestSuiteDetail", "NWATTestFlowHeader", "NWATTestFlowDetail", "NWATTestActionsHeader")) {
            // Each table's BdmType comes from a processor built with a null context, and
            // ensureTable is called for each table before the DELETE.
            BdmType type = BdmProcessor.createBdmProcessor(null, table).getBdmType();
            NwDbTables.ensureTable(type, table);
            // Deletes only rows whose JSON text contains RUN.
            sql("DELETE FROM " + NwDbTables.qualified(type, table) + " WHERE data::text LIKE ?", "%" + RUN + "%");
        }
    }

    /**
     * Runs the system library line and waits for the job of that type it queued.
     */
    static Document sysAndWait(String line, BatchJobType type) throws Exception {
        // One millisecond back, so a job created in the same millisecond as the command is not
        // excluded by the time bound.
        Instant before = Instant.now().minusMillis(1);
        run(line);
        try (NwContext ctx = context()) {
            // Filters by tenant, start time, user and job type name, and passes every status
            // label, so a finished job is found as well as a queued one.
            Map<String, BatchJobStatus> jobs = BatchRuntime.getServices().getRepository().queryNwIdStatus(ctx, ctx.getTenant(), before,
                ctx.getUser(), List.of(type.name()), List.of(BatchJobStatus.values()).stream().map(BatchJobStatus::getLabel).toList());
            // Exactly one match is required, so a second job of the same type from this user in
            // the window fails the test.
            assertEquals(1, jobs.size());
            return run("wait " + jobs.keySet().iterator().next() + " 60");
        }
    }

    /**
     * Reads the job from the repository with a null context and maps each step's
     * GenerationAllBatchStepParameter to its name, keeping step order.
     */
    static List<String> stepNames(Document job) {
        BatchJobContext jc = BatchRuntime.getServices().getRepository().query(null, job.getString("nwId"));
        return jc.getJobSteps().getSteps().stream().map(s -> ((GenerationAllBatchStepParameter) s.getParameters()).getName())
            .collect(Collectors.toList());
    }

    @Test
    void applicationAndLogicBlockGeneration() throws Exception {
        String appId = insert("Applications", new Document("ApplicationName", "GenApp" + RUN).append("Lifecycle", LIFE_ON));
        String lbId = insert("LogicBlocks", new Document("LogicBlock", "GenLb" + RUN).append("Lifecycle", LIFE_ON));
        Document app = sysAndWait("sys APPGEN {nwId:'" + appId + "'}", BatchJobType.V2_APPGEN);
        assertEquals("SUCCESS", app.getString("Status"));
        Document results = app.get("Results", Document.class);
        assertEquals("GenApp" + RUN, results.getString("Name"));
        assertEquals(LIFE_ON, results.getString("Lifecycle"));
        // Zone in the results must match the Zone property, which is dev when unset.
        assertEquals(ConfigProperties.getProperty(String.class, "Zone", "dev"), results.getString("Zone"));
        assertEquals("SUCCESS", results.getString("Status"));

        Document lb = sysAndWait("sys BLOCKGEN {nwId:'" + lbId + "'}", BatchJobType.V2_LBGEN);
        assertEquals("SUCCESS", lb.getString("Status"));
        assertEquals("GenLb" + RUN, lb.get("Results", Document.class).getString("Name"));

        // An id with no application fails, and the same text appears as the Error result and as
        // the first error's ErrorMessage.
        Document missing = sysAndWait("sys APPGEN {nwId:'none" + RUN + "'}", BatchJobType.V2_APPGEN);
        assertEquals("FAILED", missing.getString("Status"));
        assertEquals("No application with id none" + RUN + " to generate", missing.get("Results", Document.class).getString("Error"));
        assertEquals("No application with id none" + RUN + " to generate",
            missing.getList("Errors", Document.class).get(0).getString("ErrorMessage"));
    }

    @Test
    void generateAllSkipsWhatIsNotGenerated() throws Exception {
        insert("Lifecycles", new Document("Lifecycle", LIFE_ON).append("IncludeGen", true));
        insert("Lifecycles", new Document("Lifecycle", LIFE_OFF).append("IncludeGen", false));
        insert("Applications", new Document("ApplicationName", "AllApp" + RUN).append("Lifecycle", LIFE_ON));
        insert("Applications", new Document("ApplicationName", "AllOff" + RUN).append("Lifecycle", LIFE_OFF));
        insert("Applications", new Document("ApplicationName", "AllSec" + RUN).append("Lifecycle", LIFE_ON)
            .append("ApplicationType", "SecurityGroup"));
        insert("Applications", new Document("ApplicationName", "AllPen" + RUN).append("Lifecycle", LIFE_ON)
            .append("SystemGroup", "Playpen"));
        insert("Applications", new Document("ApplicationName", "AllExt" + RUN).append("Lifecycle", LIFE_ON)
            .append("IsExtensionV3", true));
        insert("LogicBlocks", new Document("LogicBlock", "AllLb" + RUN).append("Lifecycle", LIFE_ON));
        insert("LogicBlocks", new Document("LogicBlock", "AllLbOff" + RUN).append("Lifecycle", LIFE_OFF));
        // Generate-all ends COMPLETED, whereas the single-item jobs above end SUCCESS.
        Document apps = sysAndWait("sys APPGENALL {}", BatchJobType.V2_GENALLAPP);
        assertEquals("COMPLETED", apps.getString("Status"));
        List<String> names = stepNames(apps);
        // AllApp gets exactly one step. The applications with a lifecycle excluded from
        // generation, the SecurityGroup type, the Playpen group or IsExtensionV3 get none.
        assertEquals(1, names.stream().filter(("AllApp" + RUN)::equals).count());
        for (String skipped : List.of("AllOff", "AllSec", "AllPen", "AllExt")) {
            assertFalse(names.contains(skipped + RUN), skipped);
        }

        Document lbs = sysAndWait("sys LBGENALL {}", BatchJobType.V2_GENALLLB);
        assertEquals("COMPLETED", lbs.getString("Status"));
        assertTrue(stepNames(lbs).contains("AllLb" + RUN));
        assertFalse(stepNames(lbs).contains("AllLbOff" + RUN));
    }

    @Test
    void aBaseLifecycleIsGeneratedAndAnUnknownOneToo() throws Exception {
        GenerationAllBatchJobParameter params = new GenerationAllBatchJobParameter(null, BatchJobType.V2_LBGEN, false);
        try (NwContext ctx = context()) {
            insert(ctx, "Lifecycles", new Document("Lifecycle", "GenBase" + RUN).append("IncludeGen", false).append("LifecycleType", "Base"));
            Map<String, Boolean> lifeGen = new HashMap<>();
            // A Base lifecycle is generated even though its IncludeGen is false, and a lifecycle
            // with no record is not skipped either.
            assertFalse(GenerationAllBatchJob.shouldSkip(ctx, new Document("LogicBlock", "b").append("Lifecycle", "GenBase" + RUN), lifeGen, params));
            assertFalse(GenerationAllBatchJob.shouldSkip(ctx, new Document("LogicBlock", "u").append("Lifecycle", "GenNone" + RUN), lifeGen, params));
            // A playpen logic block is generated: that rule is for applications only.
            assertFalse(GenerationAllBatchJob.shouldSkip(ctx, new Document("LogicBlock", "p").append("SystemGroup", "Playpen"), lifeGen, params));
            // A logic block with BlockType SecurityGroup is skipped.
            assertTrue(GenerationAllBatchJob.shouldSkip(ctx, new Document("LogicBlock", "s").append("BlockType", "SecurityGroup"), lifeGen, params));
        }
    }

    @Test
    void pastAThousandAChildJobPicksUpFromTheNextName() throws Exception {
        String life = "GenMany" + RUN;
        try (NwContext ctx = context()) {
            NwDbTables.ensureTable(BdmType.TENANTCORE, "LogicBlocks");
            // Inserts 1,003 logic blocks, Many0001 to Many1003, in one lifecycle; padding to four
            // digits makes text order match number order.
            sql("INSERT INTO " + NwDbTables.qualified(BdmType.TENANTCORE, "LogicBlocks") + " (nwid, nwtenantstripe, data) SELECT ? || i, ?,"
                + " jsonb_build_object('LogicBlock', 'Many' || lpad(i::text, 4, '0'), 'Lifecycle', ?::text) FROM generate_series(1, 1003) i",
                life + "-", ctx.getTenant(), life);
            GenerationAllBatchJobParameter params = new GenerationAllBatchJobParameter(life, BatchJobType.V2_LBGEN, false);
            params.setSummary("Generate all LogicBlocks, Lifecycle: " + life);
            BatchJobContext jc = new BatchJobContext.Builder(ctx, BatchJobType.V2_GENALLLB, params).build();
            // initialize is called directly, without submitting, so its steps and summary can be
            // read from jc.
            new GenerationAllBatchJob(jc).initialize(ctx);

            List<BatchStepContext> steps = jc.getJobSteps().getSteps();
            // Only 1,000 names become steps here, the last being Many1000 at index 999.
            assertEquals(1000, steps.size());
            assertEquals("Many1000", ((GenerationAllBatchStepParameter) steps.get(999).getParameters()).getName());
            // The given summary gains the suffix ' : A/M (1000)'.
            assertEquals("Generate all LogicBlocks, Lifecycle: " + life + " : A/M (1000)", jc.getSummary());
            // The names beyond 1,000 go to a child job, whose id is stored on params.
            assertNotNull(params.getChildId());

            Document child = run("wait " + params.getChildId() + " 60");
            assertEquals("COMPLETED", child.getString("Status"));
            // The child job holds the last three names, picking up right after Many1000.
            assertEquals(List.of("Many1001", "Many1002", "Many1003"), stepNames(child));
        }
    }

    @Test
    void preGenerationQueuesTheApplicationsOfNightlySuites() throws Exception {
        try (NwContext ctx = context()) {
            // A nightly suite points by name to a flow, the flow to an action, and the action to
            // PreApp, an application in the zone's base lifecycle.
            String suiteId = insert(ctx, "NWATTestSuiteHeader", new Document("NWATTestSuiteName", "Suite" + RUN).append("NWATTNightlyRun", true));
            insert(ctx, "NWATTestSuiteDetail", new Document("nwHeaderId", suiteId).append("NWATTestFlowNameLookup", "Flow" + RUN)
                .append("InternalSeq", 1));
            String flowId = insert(ctx, "NWATTestFlowHeader", new Document("NWATTestFlowName", "Flow" + RUN));
            insert(ctx, "NWATTestFlowDetail", new Document("nwHeaderId", flowId).append("NWATTestActionNameLookup", "Action" + RUN)
                .append("InternalSeq", 1));
            insert(ctx, "NWATTestActionsHeader", new Document("NWATTestActionNameHD", "Action" + RUN).append("ApplicationName", "PreApp" + RUN));
            insert(ctx, "Applications", new Document("ApplicationName", "PreApp" + RUN).append("Lifecycle", ctx.getZoneData().getBaseLife()));
        }
        // Pre-generation is expected to queue one V2_GENALLAPP job that includes PreApp as a step.
        Document job = sysAndWait("lb AutomationPreGeneration {}", BatchJobType.V2_GENALLAPP);
        assertEquals("COMPLETED", job.getString("Status"));
        assertTrue(stepNames(job).contains("PreApp" + RUN));
    }
}
