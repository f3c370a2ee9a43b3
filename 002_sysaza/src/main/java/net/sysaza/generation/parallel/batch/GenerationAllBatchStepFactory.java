package net.sysaza.generation.parallel.batch;

import java.util.EnumSet;
import java.util.Set;

import net.sysaza.batch.BatchJobError;
import net.sysaza.batch.BatchStep;
import net.sysaza.batch.BatchStepContext;
import net.sysaza.batch.BatchStepFactory;
import net.sysaza.batch.BatchStepParameters;
import net.sysaza.batch.BatchStepType;
import net.sysaza.generation.batch.GenerationBatchJobError;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * {@code GenerationAllBatchStepFactory} provides support for the Generate All steps
 * within a {@code GenerationAllBatchJob}.  We use this factory to instruct the Batch
 * framework to create a {@code GenerationAllBatchStep} for us for a step of type GENERATION.
 */
public class GenerationAllBatchStepFactory implements BatchStepFactory {
    public @NonNull Set<BatchStepType> getTypes() {
        // Only GENERATION steps, the type GenerationAllBatchJob adds, are built here.
        return EnumSet.of(BatchStepType.GENERATION);
    }

    public Class<? extends BatchStepParameters> getParametersClass() {
        // This must match the cast in the GenerationAllBatchStep constructor.
        return GenerationAllBatchStepParameter.class;
    }

    public @NonNull BatchStep getStepInstance(@NonNull BatchStepContext stepContext) {
        return new GenerationAllBatchStep(stepContext);
    }

    /**
     * We support our own subclass of {@code BatchJobError} for our jobs since we want to
     * include additional properties.
     *
     * @see net.sysaza.batch.BatchStepFactory#getErrorClass()
     */
    @Override
    public @Nullable Class<? extends BatchJobError> getErrorClass() {
        // This matches the error type recorded by the generation job and its steps.
        return GenerationBatchJobError.class;
    }
}
