/*
 * Links the V2_MERGE batch job type to the merge job's parameter and result classes, and makes a
 * new merge job for each context it is given.
 */
package net.sysaza.customization.batch;

import java.util.EnumSet;
import java.util.Set;

import net.sysaza.batch.BatchJob;
import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobFactory;
import net.sysaza.batch.BatchJobParameters;
import net.sysaza.batch.BatchJobResults;
import net.sysaza.batch.BatchJobType;

import org.checkerframework.checker.nullness.qual.NonNull;

public class CustomizationMergeBatchJobFactory implements BatchJobFactory {
    @Override
    public Set<BatchJobType> getTypes() {
        return EnumSet.of(BatchJobType.V2_MERGE);
    }

    @Override
    public @NonNull Class<? extends BatchJobParameters> getParametersClass() {
        return CustomizationMergeBatchJobParameters.class;
    }

    @Override
    public Class<? extends BatchJobResults> getResultsClass() {
        return CustomizationMergeBatchJobResults.class;
    }

    @Override
    public @NonNull BatchJob getJobInstance(@NonNull BatchJobContext jobContext) {
        // A new job is made on each call, and its merge driver is created later, when execute
        // runs.
        return new CustomizationMergeBatchJob(jobContext);
    }
}
