package net.sysaza.generation.parallel.batch;

import net.sysaza.batch.AbstractBatchStep;
import net.sysaza.batch.BatchJobType;
import net.sysaza.batch.BatchStepContext;
import net.sysaza.generation.batch.GenerationExecutionUtility;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * {@code GenerationAllBatchStep} is a {@code BatchStep} implementation that is used by
 * the {@code GenerationAllBatchJob} to generate a specific asset, based on the {@link BatchJobType}
 * and other parameters of the {@link GenerationAllBatchStepParameter}.
 */
public class GenerationAllBatchStep extends AbstractBatchStep {
    // private members and types
    /**
     * Our job specific parameters.
     */
    private final GenerationAllBatchStepParameter params;

    /**
     * The {@code BatchStepContext} for this step
     */
    private final BatchStepContext batchStep;

    /**
     * Constructs a new {@code GenerationAllBatchStep} instance using the
     * specified {@code BatchStepContext} as the context.
     */
    GenerationAllBatchStep(@NonNull BatchStepContext stepContext) {
        super(stepContext);
        batchStep = stepContext;
        // The cast relies on GenerationAllBatchStepFactory declaring
        // GenerationAllBatchStepParameter as the parameters class.
        params = stepContext.getParameters();
    }

    /**
     * Generates the specified asset. Whether it is generated as an application depends on the
     * {@code BatchJobType} passed in with the {@code GenerationAllBatchStepParameter}.
     *
     * @param nwUserContext
     *            The {@code NwContext} that the this step is being executed as.
     *
     * @throws NwException
     */
    @Override
    public void execute(@NonNull NwContext nwUserContext) throws NwException {
        // Only the id and the application flag reach generation; V2_APPGEN means application, and
        // anything else means logic block. Lifecycle, name and aotMode are not used by this step.
        GenerationExecutionUtility.executeParallel(nwUserContext, params.getId(), params.getType() == BatchJobType.V2_APPGEN, batchStep);
    }

    /**
     * An orphaned step is rerun from the start, so generation of this asset runs again in full.
     */
    @Override
    public void adoptOrphan(@NonNull NwContext nwUserContext) throws NwException {
        execute(nwUserContext);
    }
}
