/*
 * Wires the async logic block job into the batch framework for the V2_ASYNC_LB job type. The
 * framework reads the parameters, error and results classes from it to map stored job data, then
 * calls getJobInstance to build the job that runs the logic block.
 */
package net.sysaza.logicblocks.batch;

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

public class AsyncLogicBlockBatchJobFactory implements BatchJobFactory {
    @Override
    public @NonNull Class<? extends BatchJobParameters> getParametersClass() {
        return AsyncLogicBlockBatchJobParameter.class;
    }

    @Override
    public @Nullable Class<? extends BatchJobError> getErrorClass() {
        return AsyncLogicBlockBatchJobError.class;
    }

    @Override
    public @NonNull BatchJob getJobInstance(@NonNull final BatchJobContext jobContext) {
        // A new job is built on each call, so per-job state such as notification detail is never
        // shared.
        return new AsyncLogicBlockBatchJob(jobContext);
    }

    @Override
    public Class<? extends BatchJobResults> getResultsClass() {
        return AsyncLogicBlockBatchJobResults.class;
    }

    @Override
    public Set<BatchJobType> getTypes() {
        // The returned set holds one type, so this factory handles no other batch type.
        return EnumSet.of(BatchJobType.V2_ASYNC_LB);
    }
}
