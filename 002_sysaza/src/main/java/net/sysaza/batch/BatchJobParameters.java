package net.sysaza.batch;

import net.sysaza.nwcontext.NwContext;

/**
 * A job's parameters; the implementing classes are @NwDataEnabled.
 */
public interface BatchJobParameters {

    String getSummary(NwContext nwCtx);

    default int getWeight(BatchJobType jobType) {
        return jobType.getDefaultWeight();
    }

    default int getPriority() {
        return BatchJobPriority.MEDIUM.getValue();
    }

    /**
     * Sets a named parameter; false when the parameters have no such value.
     */
    default boolean setValue(String key, Object value) {
        return false;
    }
}
