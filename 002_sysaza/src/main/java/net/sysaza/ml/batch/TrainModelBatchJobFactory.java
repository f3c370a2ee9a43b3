/*
 * Registers the model-training job with the batch framework. For the single V2_TRAIN_MODEL type it
 * names the classes used for that job's parameters, results and errors. It also creates a
 * TrainModelBatchJob bound to the given context, with each call to getJobInstance returning a new
 * job.
 */
package net.sysaza.ml.batch;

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

public class TrainModelBatchJobFactory implements BatchJobFactory {

    @Override
    public Set<BatchJobType> getTypes() {
        // EnumSet.of with one constant means this factory answers for exactly one job type.
        return EnumSet.of(BatchJobType.V2_TRAIN_MODEL);
    }

    @Override
    public @NonNull Class<? extends BatchJobParameters> getParametersClass() {
        return TrainModelBatchJobParameters.class;
    }

    @Nullable
    @Override
    public Class<? extends BatchJobResults> getResultsClass() {
        return TrainModelBatchJobResults.class;
    }

    @Nullable
    @Override
    public Class<? extends BatchJobError> getErrorClass() {
        return TrainModelBatchJobError.class;
    }

    @Override
    public @NonNull BatchJob getJobInstance(@NonNull BatchJobContext jobContext) {
        return new TrainModelBatchJob(jobContext);
    }
}
