/*
 * Tells the batch framework that V2_REPORT_TEST jobs take ReportAutoTestParameters and are run by
 * a new ReportTestSerialJob per call; it names no results or error class of its own.
 */
package net.sysaza.reportautotest.batch;

import java.util.EnumSet;
import java.util.Set;

import net.sysaza.batch.BatchJob;
import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobFactory;
import net.sysaza.batch.BatchJobParameters;
import net.sysaza.batch.BatchJobType;

import org.checkerframework.checker.nullness.qual.NonNull;

public class ReportTestJobFactory implements BatchJobFactory {

    @Override
    public @NonNull Class<? extends BatchJobParameters> getParametersClass() {
        return ReportAutoTestParameters.class;
    }

    @Override
    public @NonNull BatchJob getJobInstance(@NonNull BatchJobContext jobContext) {
        return new ReportTestSerialJob(jobContext);
    }

    @Override
    public Set<BatchJobType> getTypes() {
        return EnumSet.of(BatchJobType.V2_REPORT_TEST);
    }
}
