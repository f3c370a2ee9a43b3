/*
 * Registers the PSR job type V2_APPTEST_ALL_PSR with the batch framework. It pairs the type with
 * PSRAutomationBatchJobParameter for parameters and AutomationBatchError for errors, and creates a
 * new PSRAutomationBatchJob for each job context.
 */
package net.sysaza.automation.psr.batch;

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

public class PSRAutomationBatchJobFactory implements BatchJobFactory{

	@Override
	public @NonNull Set<BatchJobType> getTypes() {
		return EnumSet.of(BatchJobType.V2_APPTEST_ALL_PSR);
	}

	@Override
	public @NonNull Class<? extends BatchJobParameters> getParametersClass() {
		return PSRAutomationBatchJobParameter.class;
	}

	@Override
	public @NonNull BatchJob getJobInstance(@NonNull BatchJobContext jobContext) {
		// Each call wraps the given context in a fresh job, whose constructor reads the typed
		// parameters from that context.
		return new PSRAutomationBatchJob(jobContext);
	}

	@Override
	public @Nullable Class<? extends BatchJobError> getErrorClass() {
		return AutomationBatchError.class;
	}


}
