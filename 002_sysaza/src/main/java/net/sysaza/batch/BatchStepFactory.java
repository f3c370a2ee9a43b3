/*
 * Maps step types to a parameters class and builds the step for a given step context. It has no
 * error class unless it overrides getErrorClass.
 */
package net.sysaza.batch;

import java.util.Set;

/**
 * Makes the steps of its types.
 */
public interface BatchStepFactory {

    Set<BatchStepType> getTypes();

    Class<? extends BatchStepParameters> getParametersClass();

    BatchStep getStepInstance(BatchStepContext stepContext);

    default Class<? extends BatchJobError> getErrorClass() {
        return null;
    }
}
