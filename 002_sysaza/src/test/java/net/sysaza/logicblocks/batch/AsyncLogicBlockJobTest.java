/*
 * Submits V2_ASYNC_LB jobs through the start commands and checks the stored job document: its
 * Status, Results, Errors and notification text. The start registry is set up once per class,
 * before any command runs. Each test drives one block, either the built-in AutomationSetupInit or
 * a block from AsyncTestLogicBlocks named by its class name, and waits up to 30 for the job. Some
 * tests also check records the job touches, through the StartHelper fetch and insert calls.
 */
package net.sysaza.logicblocks.batch;

import static net.sysaza.start.StartHelper.fetch;
import static net.sysaza.start.StartHelper.insert;
import static net.sysaza.start.StartHelper.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.sysaza.logicblocks.datatransform.DataTransformExecutionDetail;
import net.sysaza.start.SysazaStart;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * V2_ASYNC_LB typed at the start, and the branches the job rests on.
 */
class AsyncLogicBlockJobTest {

    @BeforeAll
    static void start() {
        SysazaStart.register();
    }

    static Document submitAndWait(String block, String input, String more) {
        // The block name goes in twice, at the top level and in LogicBlockServiceOptions; more is
        // pasted after LogicBlockInput inside the outer braces, so it must be empty or start with
        // a comma, as ", DraftMode:true".
        return run("submit V2_ASYNC_LB {LogicBlockName:'" + block + "', LogicBlockServiceOptions:{LogicBlockName:'" + block + "'}, LogicBlockInput:{"
            + input + "}" + more + "}", 30);
    }

    static String block(Class<?> logicBlock) {
        // The fully qualified class name is how a person's own block is named to the job.
        return logicBlock.getName();
    }

    @Test
    void runsALogicBlockAndKeepsItsOutput() {
        Document job = submitAndWait("AutomationSetupInit", "InputRecordData:{NWATBaseTenant:'other'}", "");
        assertEquals("SUCCESS", job.getString("Status"));
        Document results = job.get("Results", Document.class);
        assertEquals("other", results.get("LogicBlockPayload", Document.class).getString("NWATBaseTenant"));
        // NWATBaseTenant comes back as given, while NWATSeedZoneTenant, absent from the input,
        // comes back as sysaza.
        assertEquals("sysaza", results.get("LogicBlockPayload", Document.class).getString("NWATSeedZoneTenant"));
        assertEquals(true, results.getBoolean("Committed"));
    }

    @Test
    void aWarningMessageMakesTheJobAWarning() {
        Document job = submitAndWait(block(AsyncTestLogicBlocks.Warns.class), "InputRecordData:{}", "");
        assertEquals("WARNING", job.getString("Status"));
        assertTrue(job.getString("NotificationDetails").contains("check the quantity, Line: 3"), job.toJson());
    }

    @Test
    void aThrowingLogicBlockFailsTheJobWithItsMessage() {
        Document job = submitAndWait(block(AsyncTestLogicBlocks.Throws.class), "InputRecordData:{}", "");
        assertEquals("FAILED", job.getString("Status"));
        assertEquals("the block broke", job.getList("Errors", Document.class).get(0).getString("Message"));
        // A thrown block leaves Committed false even though the job still stores Results.
        assertEquals(false, job.get("Results", Document.class).getBoolean("Committed"));
    }

    @Test
    void draftModeDoesNotCommit() throws Exception {
        String committed = UUID.randomUUID().toString();
        String draft = UUID.randomUUID().toString();
        // Each run gets a fresh UUID marker, so rows from earlier runs never match the counts.
        assertEquals("SUCCESS", submitAndWait(block(AsyncTestLogicBlocks.Inserts.class), "InputRecordData:{Marker:'" + committed + "'}", "").getString("Status"));
        assertEquals("SUCCESS", submitAndWait(block(AsyncTestLogicBlocks.Inserts.class), "InputRecordData:{Marker:'" + draft + "'}", ", DraftMode:true").getString("Status"));
        assertEquals(1, count(committed));
        // The draft run succeeded, but its inserted row is not kept, so its marker finds 0 rows.
        assertEquals(0, count(draft));
    }

    @Test
    void aJobDataIdLoadsTheRecordUnderTheInput() throws Exception {
        // The stored record has Size L; the input below sends Size XL.
        String id = insert("AsyncLbTestDriver", new Document("Color", "red").append("Size", "L"));
        Document payload = run("submit V2_ASYNC_LB {LogicBlockName:'AutomationSetupInit', "
            + "LogicBlockServiceOptions:{LogicBlockName:'AutomationSetupInit', JobDataId:'" + id + "'}, LogicBlockInput:{"
            + "InputRecordSchemaName:'AsyncLbTestDriver', InputRecordData:{Size:'XL'}}}", 30).get("Results", Document.class)
            .get("LogicBlockPayload", Document.class);
        assertEquals("red", payload.getString("Color"));
        // Color comes from the stored record and Size from the input, so input fields win over the
        // loaded record.
        assertEquals("XL", payload.getString("Size"));
    }

    @Test
    void aTransformDetailFollowsTheJobStatus() throws Exception {
        String detailId = insert(DataTransformExecutionDetail.TABLE, new Document("Status", "SUBMITTED"));
        // The block throws, so the job fails, and the detail record given by DataTransformNwId
        // must follow it to FAILED and carry the job id.
        Document job = submitAndWait(block(AsyncTestLogicBlocks.Throws.class), "InputRecordData:{}",
            ", DataTransformNwId:'" + detailId + "', DataTransformLaunchedByTenant:'sysaza', DataTransformLaunchedFromZone:'dev'");
        Document detail = fetch(DataTransformExecutionDetail.TABLE, new Document("nwId", detailId)).get(0);
        assertEquals("FAILED", detail.getString("Status"));
        assertEquals(job.getString("nwId"), detail.getString("JobId"));
    }

    private static long count(String marker) throws Exception {
        // Rows the Inserts block stored with this marker.
        return fetch(AsyncTestLogicBlocks.TABLE, new Document("Marker", marker)).size();
    }
}
