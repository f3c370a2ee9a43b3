package net.sysaza.batch;

/**
 * Base of the steps: holds the step's context.
 */
public abstract class AbstractBatchStep implements BatchStep {

    protected final BatchStepContext stepContext;

    protected AbstractBatchStep(BatchStepContext stepContext) {
        this.stepContext = stepContext;
    }

    public BatchStepContext getStepContext() {
        return stepContext;
    }
}
