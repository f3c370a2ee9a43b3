/*
 * Registers the report-execution batch job with the batch framework. For the V2_EXECUTE_REPORT
 * type it names the parameter, result and error classes the framework uses. It also wraps each job
 * context it receives in a new ReportBatchJob. The factory holds no state.
 */
package net.sysaza.reporting.executions;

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

public class ReportBatchJobFactory implements BatchJobFactory {
    @Override
    public @NonNull Class<? extends BatchJobParameters> getParametersClass() {
        return ReportBatchJobParameters.class;
    }

    @Override
    public @Nullable Class<? extends BatchJobResults> getResultsClass() {
        return ReportBatchJobResults.class;
    }

    @Override
    public @Nullable Class<? extends BatchJobError> getErrorClass() {
        return ReportBatchJobError.class;
    }

    @Override
    public @NonNull BatchJob getJobInstance(@NonNull BatchJobContext jobContext) {
        return new ReportBatchJob(jobContext);
    }

    /**
     * The set holds only V2_EXECUTE_REPORT, so this factory serves that one job type.
     */
    @Override
    public Set<BatchJobType> getTypes() { return EnumSet.of(BatchJobType.V2_EXECUTE_REPORT); }

}
