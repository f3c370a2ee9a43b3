/*
 * Registers the cube load job with the batch framework. For the V2_CUBE_LOAD job type it names
 * CubeLoadBatchJobParameters and CubeLoadBatchJobResults as the data classes and wraps each job
 * context in a new CubeLoadBatchJob.
 */
package net.sysaza.cubes.cubeload.batch;

import java.util.EnumSet;
import java.util.Set;

import net.sysaza.batch.BatchJob;
import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobError;
import net.sysaza.batch.BatchJobFactory;
import net.sysaza.batch.BatchJobParameters;
import net.sysaza.batch.BatchJobResults;
import net.sysaza.batch.BatchJobType;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/** A factory for the cube's Load Batch Job. It is used to instantiate the job. */
public class CubeLoadBatchJobFactory implements BatchJobFactory {
    @Override
    public @NonNull Class<? extends BatchJobParameters> getParametersClass() {
        return CubeLoadBatchJobParameters.class;
    }

    /**
     * Returns null, so this job declares no error class of its own.
     */
    public @Nullable Class<? extends BatchJobError> getErrorClass() {
        return null;
    }

    public @NonNull BatchJob getJobInstance(final @NonNull BatchJobContext jobContext) {
        return new CubeLoadBatchJob(jobContext);
    }

    public Class<? extends BatchJobResults> getResultsClass() {
        return CubeLoadBatchJobResults.class;
    }

    public Set<BatchJobType> getTypes() {
        // V2_CUBE_LOAD is the only job type mapped to this factory.
        return EnumSet.of(BatchJobType.V2_CUBE_LOAD);
    }
}
