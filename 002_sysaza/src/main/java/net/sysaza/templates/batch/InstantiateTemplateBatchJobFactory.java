/*
 * Registers the template instantiation job with the batch framework: for V2_TEMPLATE_INSTANTIATION
 * it names the parameter and error classes and builds a new InstantiateTemplateBatchJob from each
 * context it is given.
 */
package net.sysaza.templates.batch;

import java.util.EnumSet;
import java.util.Set;

import net.sysaza.batch.BatchJob;
import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobError;
import net.sysaza.batch.BatchJobFactory;
import net.sysaza.batch.BatchJobParameters;
import net.sysaza.batch.BatchJobType;

import org.checkerframework.checker.nullness.qual.NonNull;

public class InstantiateTemplateBatchJobFactory implements BatchJobFactory {

    @Override
    public @NonNull Class<? extends BatchJobParameters> getParametersClass() {
        return InstantiateTemplateBatchJobParameters.class;
    }

    @Override
    public @NonNull BatchJob getJobInstance(@NonNull BatchJobContext jobContext) {
        return new InstantiateTemplateBatchJob(jobContext);
    }

    @Override
    public Class<? extends BatchJobError> getErrorClass() {
        return InstantiateTemplateBatchJobError.class;
    }

    @Override
    public Set<BatchJobType> getTypes() {
        // The set holds a single type, so this factory answers for template instantiation jobs
        // alone.
        return EnumSet.of(BatchJobType.V2_TEMPLATE_INSTANTIATION);
    }
}
