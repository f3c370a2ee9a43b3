/*
 * Finds the implementation registered with BatchJobUtils under this interface; getService throws
 * NO_SERVICE when none is registered.
 */
package net.sysaza.batch;

import java.util.Set;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

/**
 * Queries and waits on jobs.
 */
public interface BatchJobService {

    static BatchJobService getService() {
        return BatchJobUtils.getService(BatchJobService.class);
    }

    BatchJobDetails queryJob(NwContext nwCtx, String jobId) throws NwException;

    Set<BatchJobDetails> waitForJobs(NwContext nwCtx, BatchJobWaitConfiguration waitConfiguration);
}
