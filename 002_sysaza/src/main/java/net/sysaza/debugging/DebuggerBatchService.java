package net.sysaza.debugging;

import java.util.List;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Queues debugger jobs and answers the debugger client about them.
 */
public interface DebuggerBatchService {

    /**
     * The jobs of the user now running, and how many more wait.
     */
    record JobsInAsyncResult(List<String> processingJobs, int pendingJobsCount) {
    }

    String queueDebuggerBatchJob(NwContext ctx, Document jobDetails) throws NwException;

    boolean doUpdateProgress(NwContext ctx, String text);

    boolean doCheckForCanceled(NwContext ctx);

    JobsInAsyncResult doJobsInAsync(NwContext nwCtx) throws NwException;

    boolean doCheckForPending(NwContext nwCtx, String id) throws NwException;

    String doGetStatus(NwContext nwCtx, String id) throws NwException;
}
