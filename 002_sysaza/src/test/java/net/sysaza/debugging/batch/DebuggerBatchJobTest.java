package net.sysaza.debugging.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobType;
import net.sysaza.batch.BatchRuntime;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.start.SysazaStart;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * V2_LB_DEBUGGER typed at the start, and the pending check of the debugger service.
 */
class DebuggerBatchJobTest {

    @BeforeAll
    static void start() {
        SysazaStart.register();
    }

    static Document submitAndWait(String jobDetails) {
        String id = Document.parse(SysazaStart.execute("submit V2_LB_DEBUGGER {JobDetails:" + jobDetails + "}")).getString("nwId");
        return Document.parse(SysazaStart.execute("wait " + id + " 30"));
    }

    @Test
    void aLogicBlockTargetRunsToCompletion() {
        Document job = submitAndWait("{targetType:'LogicBlock', block:'AutomationSetupInit', input:{NWATBaseTenant:'other'}}");
        assertEquals("COMPLETED", job.getString("Status"));
        assertTrue(job.getString("Progress").contains("AutomationSetupInit succeeded"), job.getString("Progress"));
        assertTrue(job.getString("Progress").contains("\"NWATBaseTenant\": \"other\""), job.getString("Progress"));

        Document unknown = submitAndWait("{targetType:'Breakpoint'}");
        assertEquals("FAILED", unknown.getString("Status"));
        assertTrue(unknown.getList("Errors", Document.class).get(0).getString("ErrorDescription").contains("Breakpoint"));
    }

    @Test
    void aJobWaitingOnAnotherIsPending() throws NwException {
        String running = Document.parse(SysazaStart.execute("submit V2_TEST_SERIAL {TestBatchJobName:'slow', "
            + "TestBatchJobIterations:5, TestBatchJobDelay:200}")).getString("nwId");
        try (NwContext ctx = new NwUserContextBuilder("admin").build()) {
            DebuggerBatchServiceImpl service = new DebuggerBatchServiceImpl();
            String waiting = BatchRuntime.getServices().getOperator().submit(new BatchJobContext.Builder(ctx, BatchJobType.V2_LB_DEBUGGER,
                new DebuggerBatchJobParameters()).setDependencies(List.of(running)).build());
            assertTrue(service.doCheckForPending(ctx, waiting));
            SysazaStart.execute("wait " + waiting + " 30");
            assertFalse(service.doCheckForPending(ctx, waiting));
        }
    }
}
