/*
 * Ties the V2_LOGIC_BLOCK_TEST job type to its classes: parameters are read as
 * LogicBlockTestSerialJobParameters, each job is a new LogicBlockTestSerialJob over the given
 * context, and results are AutomatedTestJobResults. getTypes returns a new set holding only that
 * one type.
 */
package net.sysaza.logicblocktestharness.batch;

import java.util.EnumSet;
import java.util.Set;

import net.sysaza.batch.BatchJob;
import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobFactory;
import net.sysaza.batch.BatchJobParameters;
import net.sysaza.batch.BatchJobResults;
import net.sysaza.batch.BatchJobType;

import org.checkerframework.checker.nullness.qual.NonNull;

public class LogicBlockTestJobFactory implements BatchJobFactory {

    @Override
    public @NonNull Class<? extends BatchJobParameters> getParametersClass() {
        return LogicBlockTestSerialJobParameters.class;
    }

    @Override
    public @NonNull BatchJob getJobInstance(@NonNull BatchJobContext jobContext) {
        return new LogicBlockTestSerialJob(jobContext);
    }

    @Override
    public @NonNull Class<? extends BatchJobResults> getResultsClass() {
        return AutomatedTestJobResults.class;
    }

    @Override
    public Set<BatchJobType> getTypes() {
        return EnumSet.of(BatchJobType.V2_LOGIC_BLOCK_TEST);
    }
}
