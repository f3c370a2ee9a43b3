/*
 * Tells the batch runtime which classes belong to the V2_LB_DEBUGGER job type: the parameter,
 * result and error classes used to read and write that job's data. getJobInstance wraps each job
 * context it receives in a new DebuggerBatchJob.
 */
package net.sysaza.debugging.batch;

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

public class DebuggerBatchJobFactory implements BatchJobFactory {

	@Override
	public @NonNull Class<? extends BatchJobParameters> getParametersClass() {
		return DebuggerBatchJobParameters.class;
	}

	@Override
	public @Nullable Class<? extends BatchJobResults> getResultsClass() {
		return DebuggerBatchJobResults.class;
	}

	@Override
	public @Nullable Class<? extends BatchJobError> getErrorClass() {
		return DebuggerBatchJobError.class;
	}

	@Override
	public @NonNull BatchJob getJobInstance(@NonNull BatchJobContext jobContext) {
		return new DebuggerBatchJob(jobContext);
	}

	@Override
	public Set<BatchJobType> getTypes() {
		// Only this one type is returned, so this factory serves no other job type.
		return EnumSet.of(BatchJobType.V2_LB_DEBUGGER);
	}
}
