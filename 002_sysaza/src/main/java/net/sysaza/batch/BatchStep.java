package net.sysaza.batch;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

/**
 * One step of a parallel job.
 */
public interface BatchStep {

    void execute(NwContext nwUserContext) throws NwException;

    /**
     * Takes over a step whose runner stopped; by default the step is run again.
     */
    default void adoptOrphan(NwContext nwUserContext) throws NwException {
        execute(nwUserContext);
    }
}
