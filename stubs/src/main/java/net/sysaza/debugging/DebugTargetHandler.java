/*
 * Stand-in for the interactive logic block debugger. The real handler drives a debugger client
 * with breakpoints; this one has no client and no breakpoints: a "LogicBlock" target runs the
 * named logic block once through LogicBlockService and reports each thing it did as the job's
 * progress. Attaching a handler to a context only marks the context as debugging.
 */
package net.sysaza.debugging;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sysaza.batch.BatchJobUtils;
import net.sysaza.logicblocks.lbcaller.LogicBlockInputDefault;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockService;
import net.sysaza.logicblocks.lbcaller.LogicBlockServiceOptions;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Runs one debugger request for a kind of target.
 */
public abstract class DebugTargetHandler {

    public static final String LOGIC_BLOCK_TARGET = "LogicBlock";
    private static final String CTX_KEY = "_net.sysaza.debugging.DebugTargetHandler";

    /**
     * The session a context is attached to: what is debugged, in which application, under which id.
     */
    record Session(String name, String application, String sessionId) {
    }

    public abstract void execute(NwContext nwCtx, Document jobDetails) throws NwException;

    public abstract String getNotificationMessage(Locale locale);

    /**
     * The handler of the target type for the debugger job of that id; an unknown type is refused.
     */
    public static DebugTargetHandler getTargetHandler(String targetType, String jobId) {
        if (LOGIC_BLOCK_TARGET.equals(targetType)) {
            return new LogicBlockTarget(jobId);
        }
        throw new IllegalArgumentException("Unknown debug target type: " + targetType);
    }

    public static String getDebuggerSummary(String targetType, Document jobDetails, Locale locale) {
        if (LOGIC_BLOCK_TARGET.equals(targetType)) {
            return "Debugging: " + targetType + " " + jobDetails.getString("block");
        }
        return "Debugging: " + targetType;
    }

    public static void attachDebugHandlerToContext(NwContext nwCtx, String name, String application, String sessionId) {
        nwCtx.setProperty(CTX_KEY, new Session(name, application, sessionId));
    }

    public static void removeDebugHandlerFromContext(NwContext nwCtx) {
        nwCtx.setProperty(CTX_KEY, null);
    }

    public static boolean isContextDebuggingLBs(NwContext nwCtx) {
        return nwCtx.getProperty(Session.class, CTX_KEY) != null;
    }

    /**
     * Runs the logic block named by "block" once on the record "input", reporting as progress.
     */
    static final class LogicBlockTarget extends DebugTargetHandler {

        private final String jobId;
        private String block;
        private final List<String> trace = new ArrayList<>();
        private Boolean success;

        LogicBlockTarget(String jobId) {
            this.jobId = jobId;
        }

        @Override
        public void execute(NwContext nwCtx, Document jobDetails) throws NwException {
            DebuggerBatchService service = BatchJobUtils.getService(DebuggerBatchService.class);
            block = jobDetails.getString("block");
            Document input = jobDetails.get("input", Document.class);
            report(nwCtx, service, "Job " + jobId + ": running logic block " + block);
            if (service.doCheckForCanceled(nwCtx)) {
                report(nwCtx, service, "Canceled before " + block + " ran");
                return;
            }
            attachDebugHandlerToContext(nwCtx, block, nwCtx.getApplication(), jobId);
            try {
                LogicBlockOutput output = LogicBlockService.getService().execute(nwCtx,
                    new LogicBlockInputDefault.Builder().setInputRecordData(input == null ? new Document() : input).build(),
                    new LogicBlockServiceOptions.Builder().setLogicBlockName(block).build());
                success = output.isSuccess();
                for (FormattedErrorMessage message : output.getErrorMessages()) {
                    report(nwCtx, service, message.getErrorType() + ": " + message.getErrorMessage());
                }
                if (success) {
                    nwCtx.commit();
                }
                report(nwCtx, service, block + (success ? " succeeded" : " failed") + "; output: "
                    + (output.getOutputRecordData() == null ? "none" : output.getOutputRecordData().toJson()));
            } finally {
                removeDebugHandlerFromContext(nwCtx);
            }
        }

        private void report(NwContext nwCtx, DebuggerBatchService service, String line) {
            trace.add(line);
            service.doUpdateProgress(nwCtx, String.join("\n", trace));
        }

        @Override
        public String getNotificationMessage(Locale locale) {
            return "Debugged logic block " + block + ": " + (success == null ? "not run" : success ? "succeeded" : "failed");
        }
    }
}
