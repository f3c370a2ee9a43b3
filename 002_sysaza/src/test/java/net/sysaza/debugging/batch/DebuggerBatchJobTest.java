/*
 * Checks the V2_LB_DEBUGGER job through the text command interface, and the pending check of
 * DebuggerBatchServiceImpl. submitAndWait wraps the given JSON as JobDetails and waits up to 30
 * seconds.
 */
package net.sysaza.debugging.batch;

import static net.sysaza.start.StartHelper.context;
import static net.sysaza.start.StartHelper.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobType;
import net.sysaza.batch.BatchRuntime;
import net.sysaza.nwcontext.NwContext;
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
        return run("submit V2_LB_DEBUGGER {JobDetails:" + jobDetails + "}", 30);
    }

    @Test
    void aLogicBlockTargetRunsToCompletion() {
        // A LogicBlock target ends COMPLETED, while a Breakpoint target fails with an error that
        // names it.
        Document job = submitAndWait("{targetType:'LogicBlock', block:'AutomationSetupInit', input:{NWATBaseTenant:'other'}}");
        assertEquals("COMPLETED", job.getString("Status"));

        Document unknown = submitAndWait("{targetType:'Breakpoint'}");
        assertEquals("FAILED", unknown.getString("Status"));
        assertTrue(unknown.getList("Errors", Document.class).get(0).getString("ErrorDescription").contains("Breakpoint"));
    }

    @Test
    void aJobWaitingOnAnotherIsPending() throws NwException {
        // A serial job of 5 iterations at a 200 ms delay. The debugger job depends on it, so the
        // debugger job stays pending while it runs.
        String running = run("submit V2_TEST_SERIAL {TestBatchJobName:'slow', TestBatchJobIterations:5, TestBatchJobDelay:200}").getString("nwId");
        try (NwContext ctx = context()) {
            DebuggerBatchServiceImpl service = new DebuggerBatchServiceImpl();
            String waiting = BatchRuntime.getServices().getOperator().submit(new BatchJobContext.Builder(ctx, BatchJobType.V2_LB_DEBUGGER,
                new DebuggerBatchJobParameters()).setDependencies(List.of(running)).build());
            // The job is pending while its dependency runs. Once 'wait' has waited up to 30
            // seconds for the debugger job itself, the check must be false.
            assertTrue(service.doCheckForPending(ctx, waiting));
            SysazaStart.execute("wait " + waiting + " 30");
            assertFalse(service.doCheckForPending(ctx, waiting));
        }
    }
}
