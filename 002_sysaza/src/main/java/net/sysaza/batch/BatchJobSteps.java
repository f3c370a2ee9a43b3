/*
 * Keeps a parallel job's steps in the order added, and works out each count by scanning the list
 * on every call.
 */
package net.sysaza.batch;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

/**
 * The steps of a parallel job and their counts.
 */
@NwDataEnabled
public class BatchJobSteps {

    @NwDataField(key = "Steps")
    private List<BatchStepContext> steps = new CopyOnWriteArrayList<>();

    public List<BatchStepContext> getSteps() {
        return steps;
    }

    void add(BatchStepContext step) {
        steps.add(step);
    }

    public int getStepsTotal() {
        return steps.size();
    }

    public int getStepsFailed() {
        return (int) steps.stream().filter(s -> s.getStatus() == BatchJobStatus.FAILED).count();
    }

    /**
     * Steps not yet ended.
     */
    public int getStepsPending() {
        // A step with a null status, or one outside the terminal set such as PROCESSING, counts as
        // pending.
        return (int) steps.stream().filter(s -> !BatchJobStatus.getTerminalJobStatuses().contains(s.getStatus())).count();
    }
}
