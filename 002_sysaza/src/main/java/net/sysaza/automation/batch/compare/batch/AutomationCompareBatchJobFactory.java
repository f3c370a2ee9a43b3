/*
 * Registers the compare job for the V2_APPTEST_COMPARE type, naming AutomationBatchJobParameter as
 * its parameter class. The job constructor is package-private, so code outside this package gets
 * AutomationCompareBatchJob instances only through getJobInstance.
 */
package net.sysaza.automation.batch.compare.batch;

import java.util.EnumSet;
import java.util.Set;

import net.sysaza.automation.batch.AutomationBatchJobParameter;
import net.sysaza.batch.BatchJob;
import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobFactory;
import net.sysaza.batch.BatchJobParameters;
import net.sysaza.batch.BatchJobType;

import org.checkerframework.checker.nullness.qual.NonNull;

public class AutomationCompareBatchJobFactory implements BatchJobFactory {

    @Override
    public @NonNull Class<? extends BatchJobParameters> getParametersClass() {
        return AutomationBatchJobParameter.class;
    }

    @Override
    public @NonNull BatchJob getJobInstance(@NonNull BatchJobContext jobContext) {
        return new AutomationCompareBatchJob(jobContext);
    }

    @Override
    public Set<BatchJobType> getTypes() {
        return EnumSet.of(BatchJobType.V2_APPTEST_COMPARE);
    }
}
