/*
 * Names each state a job or step can be in, with a display label, and groups the states into
 * waiting, held, running and ended sets.
 */
package net.sysaza.batch;

import java.util.EnumSet;
import java.util.Set;

/**
 * The states of a job or a step.
 */
public enum BatchJobStatus {
    SUBMITTED("Submitted"),
    HOLD("Hold"),
    WAITING("Waiting"),
    PROCESSING("Processing"),
    SUCCESS("Success"),
    WARNING("Warning"),
    FAILED("Failed"),
    STOPPED("Stopped"),
    COMPLETED("Completed"),
    DEPENDENCY_FAILED("Dependency Failed");

    private final String label;

    BatchJobStatus(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public static Set<BatchJobStatus> getWaitingStatuses() {
        return EnumSet.of(SUBMITTED, WAITING);
    }

    public static Set<BatchJobStatus> getHoldStatuses() {
        return EnumSet.of(HOLD);
    }

    public static Set<BatchJobStatus> getRunningStatuses() {
        return EnumSet.of(PROCESSING);
    }

    public static Set<BatchJobStatus> getTerminalJobStatuses() {
        // Each call builds a new EnumSet; BatchRuntime fails any job that ends outside this set,
        // and BatchJobSteps counts steps outside it as pending.
        return EnumSet.of(SUCCESS, WARNING, FAILED, STOPPED, COMPLETED, DEPENDENCY_FAILED);
    }
}
