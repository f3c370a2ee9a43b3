/*
 * Registers TestParallelBatchJob with the batch framework for V2_TEST_PARALLEL, supplying its
 * parameter class, its error class and a new job for each context it is given.
 */
package net.sysaza.test.batch;

import java.util.EnumSet;
import java.util.Set;

import net.sysaza.batch.BatchJob;
import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobError;
import net.sysaza.batch.BatchJobFactory;
import net.sysaza.batch.BatchJobParameters;
import net.sysaza.batch.BatchJobType;

import org.checkerframework.checker.nullness.qual.NonNull;

public class TestParallelBatchJobFactory implements BatchJobFactory {

    @Override
    public @NonNull Set<BatchJobType> getTypes() {
        return EnumSet.of(BatchJobType.V2_TEST_PARALLEL);
    }

    @Override
    public @NonNull Class<? extends BatchJobParameters> getParametersClass() {
        return TestParallelJobParameters.class;
    }

    @Override
    public Class<? extends BatchJobError> getErrorClass() {
        return TestParallelJobError.class;
    }

    @Override
    public @NonNull BatchJob getJobInstance(@NonNull BatchJobContext jobContext) {
        // The job's constructor is package-private, so it can only be created from inside this
        // package.
        return new TestParallelBatchJob(jobContext);
    }
}
