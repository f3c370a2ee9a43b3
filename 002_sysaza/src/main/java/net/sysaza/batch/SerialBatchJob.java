/*
 * Base for jobs whose whole work is a single execute call with the user's context, unlike
 * ParallelBatchJob, which adds separate steps.
 */
package net.sysaza.batch;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

/**
 * A job that runs in one piece.
 */
public abstract class SerialBatchJob extends BatchJob {

    protected SerialBatchJob(BatchJobContext jobContext) {
        super(jobContext);
    }

    public abstract void execute(NwContext nwUserContext) throws NwException;
}
