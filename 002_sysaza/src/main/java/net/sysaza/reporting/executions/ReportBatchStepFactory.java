/*
 * Registers the report step with the batch framework. It maps the EXECUTE_REPORT step type to
 * ReportBatchStepParameters and builds a new ReportBatchStep for each step context. It declares no
 * step-specific error class and returns null for that.
 */
package net.sysaza.reporting.executions;

import java.util.EnumSet;
import java.util.Set;

import net.sysaza.batch.BatchJobError;
import net.sysaza.batch.BatchStep;
import net.sysaza.batch.BatchStepContext;
import net.sysaza.batch.BatchStepFactory;
import net.sysaza.batch.BatchStepParameters;
import net.sysaza.batch.BatchStepType;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class ReportBatchStepFactory implements BatchStepFactory {

    @Override
    public @Nullable Class<? extends BatchStepParameters> getParametersClass() {
        return ReportBatchStepParameters.class;
    }

    @Override
    public @Nullable Class<? extends BatchJobError> getErrorClass() {
        return null;  // no step-specific error class
    }

    @Override
    public @NonNull BatchStep getStepInstance(@NonNull BatchStepContext stepContext) {
        return new ReportBatchStep(stepContext);
    }

    @Override
    public Set<BatchStepType> getTypes() {
        return EnumSet.of(BatchStepType.EXECUTE_REPORT);
    }
}
