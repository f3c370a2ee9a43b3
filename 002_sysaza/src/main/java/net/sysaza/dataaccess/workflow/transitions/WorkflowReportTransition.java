package net.sysaza.dataaccess.workflow.transitions;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;

/**
 * Moves a business record's workflow on when the report run made for it ends. The workflow engine
 * is not part of this build, so the transition is written to the server log.
 */
public final class WorkflowReportTransition {

    private WorkflowReportTransition() {
    }

    public static void executeReportTransition(NwContext nwCtx, String table, String nwId, String reportExecutionId,
                                               boolean reportSuccess) {
        NwServerLogger.info(() -> "Workflow report transition of " + table + "/" + nwId + " for report execution "
                                  + reportExecutionId + ": " + (reportSuccess ? "report succeeded" : "report failed")
                                  + " (user " + nwCtx.getUser() + ")");
    }
}
