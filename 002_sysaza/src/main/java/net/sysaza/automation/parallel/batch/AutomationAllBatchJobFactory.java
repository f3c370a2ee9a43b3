/*
 * Registers the parallel test job for the V2_APPTESTALL type, naming
 * AutomationAllBatchJobParameter for its parameters and AutomationBatchError as its error class.
 * The job constructor is package-private, so getJobInstance is how code outside this package
 * creates AutomationAllBatchJob.
 */
package net.sysaza.automation.parallel.batch;

import java.util.EnumSet;
import java.util.Set;

import net.sysaza.automation.batch.AutomationBatchError;
import net.sysaza.batch.BatchJob;
import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobError;
import net.sysaza.batch.BatchJobFactory;
import net.sysaza.batch.BatchJobParameters;
import net.sysaza.batch.BatchJobType;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class AutomationAllBatchJobFactory implements BatchJobFactory {
    @Override
    public @NonNull
    Set<BatchJobType> getTypes() {
        return EnumSet.of(BatchJobType.V2_APPTESTALL);
    }

    @Override
    public @NonNull
    Class<? extends BatchJobParameters> getParametersClass() {
        return AutomationAllBatchJobParameter.class;
    }

    @Override
    public @NonNull BatchJob getJobInstance(@NonNull BatchJobContext jobContext) {
        return new AutomationAllBatchJob(jobContext);
    }

    /**
     * The same error type that the job and its steps add, so all their errors share one class.
     */
    @Override
    public @Nullable
    Class<? extends BatchJobError> getErrorClass() {
        return AutomationBatchError.class;
    }
}
