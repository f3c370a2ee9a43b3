package net.sysaza.generation.parallel.batch;

import java.util.EnumSet;
import java.util.Set;

import net.sysaza.batch.BatchJob;
import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobError;
import net.sysaza.batch.BatchJobFactory;
import net.sysaza.batch.BatchJobParameters;
import net.sysaza.batch.BatchJobType;
import net.sysaza.generation.batch.GenerationBatchJobError;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * {@code GenerationAllBatchJobFactory} provides support for the parallel Generate All
 * batch job that will queue up generation steps to generate all assets (Applications,
 * LogicBlocks) that have a specific lifecycle.  We use this factory to instruct the Batch
 * framework to create a {@code GenerationAllBatchJob} for us for a job of type V2_GENALLLB
 * or V2_GENALLAPP.
 */
public class GenerationAllBatchJobFactory implements BatchJobFactory {

    /**
     * Gets a set of the {@code BatchJobTypes} that this factory can construct jobs
     * of.  This will support both V2_GENALLLB and V2_GENALLAPP jobs
     *
     * @see net.sysaza.batch.BatchJobFactory#getTypes()
     */
    @Override
    public @NonNull Set<BatchJobType> getTypes() {
        // Both job types are built by this one class. Inside the job, the parameter's Type field
        // decides between applications and logic blocks.
        return EnumSet.of(BatchJobType.V2_GENALLLB, BatchJobType.V2_GENALLAPP);
    }

    /**
     * Gets that class that is used to describe the jobs parameters.  This should match the type
     * of {@link GenerationAllBatchJobParameter} for this job.
     *
     * @see net.sysaza.batch.BatchJobFactory#getParametersClass()
     */
    @Override
    public @NonNull Class<? extends BatchJobParameters> getParametersClass() {
        // The framework deserializes parameters into this class. GenerationAllBatchJob casts to
        // it, so the two must stay in step.
        return GenerationAllBatchJobParameter.class;
    }

    /**
     * Constructs a new {@code GenerationAllBatchJob} instance.
     *
     * @see net.sysaza.batch.BatchJobFactory#getJobInstance(net.sysaza.batch.BatchJobContext)
     *
     * @param jobContext
     *            The {@code BatchJobContext} bound to the batch job the newly instantiated batch job
     *            instance will handle.
     */
    @Override
    public @NonNull BatchJob getJobInstance(@NonNull BatchJobContext jobContext) {
        // A new job instance is created for each context; the job keeps no state beyond its
        // context and parameters.
        return new GenerationAllBatchJob(jobContext);
    }

    /**
     * We support our own subclass of {@code BatchJobError} for our jobs since we want to
     * include additional properties.
     *
     * @see net.sysaza.batch.BatchJobFactory#getErrorClass()
     */
    @Override
    public @Nullable Class<? extends BatchJobError> getErrorClass() {
        // This matches the GenerationBatchJobError instances the job adds, so stored errors are
        // read back as that type.
        return GenerationBatchJobError.class;
    }
}
