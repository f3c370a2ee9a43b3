/*
 * Runs report execution as one batch step. The constructor wraps the step context in a
 * ReportBatchStepExecutor, and execute hands the user context to that executor with null as the
 * second argument.
 */
package net.sysaza.reporting.executions;

import net.sysaza.batch.AbstractBatchStep;
import net.sysaza.batch.BatchStepContext;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

public class ReportBatchStep extends AbstractBatchStep {

    private final ReportExecutorBase reportExecutor;

    public ReportBatchStep(final @NonNull BatchStepContext inStepContext) {
        super(inStepContext);
        reportExecutor = new ReportBatchStepExecutor(inStepContext);
    }

    /**
     * This will execute the individual ReportingStep.
     */
    @Override
    public void execute(final @NonNull NwContext nwUserContext) throws NwException {
        reportExecutor.execute(nwUserContext, null);
    }

}
