/*
 * Links the V2_CUBE_REBUILD job type to the parameter, result and error classes that carry that
 * job's data, and makes a new cube rebuild job for each context it is given. The job type, the
 * parameters and the job are connected only through this factory.
 */
package net.sysaza.cubes.cuberebuild.batch;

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

/**
 * Factory class for Cube rebuilding batch jobs.
 */
public class CubeRebuildBatchJobFactory implements BatchJobFactory {
    @Override
    public Set<BatchJobType> getTypes() {
        // Only this one job type is returned by this factory.
        return EnumSet.of(BatchJobType.V2_CUBE_REBUILD);
    }

    @Override
    public @NonNull Class<? extends BatchJobParameters> getParametersClass() {
        return CubeRebuildBatchJobParameters.class;
    }

    @Override
    public Class<? extends BatchJobResults> getResultsClass() {
        return CubeRebuildBatchJobResults.class;
    }

    @Override
    public Class<? extends BatchJobError> getErrorClass() {
        return CubeRebuildBatchJobError.class;
    }

    @Override
    public @NonNull BatchJob getJobInstance(@NonNull BatchJobContext jobContext) {
        // A new job is made on each call, and that job reads its parameters from the context when
        // it is constructed.
        return new CubeRebuildBatchJob(jobContext);
    }
}
