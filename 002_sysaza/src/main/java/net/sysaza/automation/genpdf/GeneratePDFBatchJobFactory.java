/*
 * Binds the V2_GENPDF batch type to GeneratePDFBatchJobParameter and to new GeneratePDFBatchJob
 * instances. GeneratePDFBatchServiceImpl.queueGenPDF submits jobs of exactly this type.
 */
package net.sysaza.automation.genpdf;

import java.util.EnumSet;
import java.util.Set;

import net.sysaza.batch.BatchJob;
import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobFactory;
import net.sysaza.batch.BatchJobParameters;
import net.sysaza.batch.BatchJobType;

import org.checkerframework.checker.nullness.qual.NonNull;

public class GeneratePDFBatchJobFactory implements BatchJobFactory {

    @Override
    public @NonNull
    Class<? extends BatchJobParameters> getParametersClass() {
        return GeneratePDFBatchJobParameter.class;
    }

    @Override
    public @NonNull BatchJob getJobInstance(@NonNull BatchJobContext jobContext) {
        return new GeneratePDFBatchJob(jobContext);
    }

    @Override
    public Set<BatchJobType> getTypes() {
        return EnumSet.of(BatchJobType.V2_GENPDF);
    }

}
