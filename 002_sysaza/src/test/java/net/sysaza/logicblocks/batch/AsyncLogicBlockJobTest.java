package net.sysaza.logicblocks.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.logicblocks.datatransform.DataTransformExecutionDetail;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.start.SysazaStart;
import net.sysaza.utilities.exceptions.NwException;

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
        String id = Document.parse(SysazaStart.execute("submit V2_ASYNC_LB {LogicBlockName:'" + block
            + "', LogicBlockServiceOptions:{LogicBlockName:'" + block + "'}, LogicBlockInput:{" + input + "}"
            + more + "}")).getString("nwId");
        return Document.parse(SysazaStart.execute("wait " + id + " 30"));
    }

    static String block(Class<?> logicBlock) {
        return logicBlock.getName();
    }

    @Test
    void runsALogicBlockAndKeepsItsOutput() {
        Document job = submitAndWait("AutomationSetupInit", "InputRecordData:{NWATBaseTenant:'other'}", "");
        assertEquals("SUCCESS", job.getString("Status"));
        Document results = job.get("Results", Document.class);
        assertEquals("other", results.get("LogicBlockPayload", Document.class).getString("NWATBaseTenant"));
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
        assertEquals(false, job.get("Results", Document.class).getBoolean("Committed"));
    }

    @Test
    void draftModeDoesNotCommit() throws NwException {
        String committed = UUID.randomUUID().toString();
        String draft = UUID.randomUUID().toString();
        assertEquals("SUCCESS", submitAndWait(block(AsyncTestLogicBlocks.Inserts.class), "InputRecordData:{Marker:'" + committed + "'}", "").getString("Status"));
        assertEquals("SUCCESS", submitAndWait(block(AsyncTestLogicBlocks.Inserts.class), "InputRecordData:{Marker:'" + draft + "'}", ", DraftMode:true").getString("Status"));
        assertEquals(1, count(committed));
        assertEquals(0, count(draft));
    }

    @Test
    void aJobDataIdLoadsTheRecordUnderTheInput() throws NwException {
        String id;
        try (NwContext ctx = new NwUserContextBuilder("admin").build()) {
            id = NateService.getService().createInsertOperation(ctx, new NateRecord.Builder().table("AsyncLbTestDriver")
                .dataDocument(new Document("Color", "red").append("Size", "L")).build()).execute().getNwId();
            ctx.commit();
        }
        String jobId = Document.parse(SysazaStart.execute("submit V2_ASYNC_LB {LogicBlockName:'AutomationSetupInit', "
            + "LogicBlockServiceOptions:{LogicBlockName:'AutomationSetupInit', JobDataId:'" + id + "'}, LogicBlockInput:{"
            + "InputRecordSchemaName:'AsyncLbTestDriver', InputRecordData:{Size:'XL'}}}")).getString("nwId");
        Document payload = Document.parse(SysazaStart.execute("wait " + jobId + " 30")).get("Results", Document.class)
            .get("LogicBlockPayload", Document.class);
        assertEquals("red", payload.getString("Color"));
        assertEquals("XL", payload.getString("Size"));
    }

    @Test
    void aTransformDetailFollowsTheJobStatus() throws NwException {
        String detailId;
        try (NwContext ctx = new NwUserContextBuilder("admin").build()) {
            detailId = NateService.getService().createInsertOperation(ctx, new NateRecord.Builder().table(DataTransformExecutionDetail.TABLE)
                .dataDocument(new Document("Status", "SUBMITTED")).build()).execute().getNwId();
            ctx.commit();
        }
        Document job = submitAndWait(block(AsyncTestLogicBlocks.Throws.class), "InputRecordData:{}",
            ", DataTransformNwId:'" + detailId + "', DataTransformLaunchedByTenant:'sysaza', DataTransformLaunchedFromZone:'dev'");
        try (NwContext ctx = new NwUserContextBuilder("admin").build();
            ResultSet rs = NateService.getService().createIdentityFetchOperation(ctx, DataTransformExecutionDetail.TABLE, detailId, null).execute()) {
            Document detail = rs.next().getDataDocument();
            assertEquals("FAILED", detail.getString("Status"));
            assertEquals(job.getString("nwId"), detail.getString("JobId"));
        }
    }

    private static long count(String marker) throws NwException {
        try (NwContext ctx = new NwUserContextBuilder("admin").build();
            ResultSet rs = NateService.getService().createFetchOperation(ctx, new FetchSpecification.Builder()
                .setTable(AsyncTestLogicBlocks.TABLE).setFilterCriteria(new Document("Marker", marker)).build()).execute()) {
            return rs.getTotalRecordCount();
        }
    }
}
