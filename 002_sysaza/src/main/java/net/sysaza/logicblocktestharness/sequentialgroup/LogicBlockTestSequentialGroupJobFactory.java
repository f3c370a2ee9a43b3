/*
 * Registers the sequential logic block test group job with the batch framework. It ties the
 * V2_LOGIC_BLOCK_TEST_SEQUENTIAL_GROUP type to its parameter, result and error classes and builds
 * a LogicBlockTestSequentialGroupJob for each context.
 */
package net.sysaza.logicblocktestharness.sequentialgroup;

import java.util.EnumSet;
import java.util.Set;

import net.sysaza.automation.batch.AutomationBatchError;
import net.sysaza.batch.BatchJob;
import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobError;
import net.sysaza.batch.BatchJobFactory;
import net.sysaza.batch.BatchJobParameters;
import net.sysaza.batch.BatchJobResults;
import net.sysaza.batch.BatchJobType;
import net.sysaza.logicblocktestharness.batch.AutomatedTestJobResults;

import org.checkerframework.checker.nullness.qual.NonNull;

public class LogicBlockTestSequentialGroupJobFactory implements BatchJobFactory {
	
	@SuppressWarnings("rawtypes")
	@Override
	public @NonNull Class<? extends BatchJobParameters> getParametersClass() {
		return LogicBlockTestSequentialGroupJobParameters.class;
	}

	@Override
	public @NonNull BatchJob getJobInstance(@NonNull final BatchJobContext jobContext) {
		// A new job object is made for each context and holds its own resultData.
		return new LogicBlockTestSequentialGroupJob(jobContext);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public @NonNull Class<? extends BatchJobResults> getResultsClass() {
		return AutomatedTestJobResults.class;
	}

	@Override
	public Set<BatchJobType> getTypes() {
		// The factory serves this single job type only.
		return EnumSet.of(BatchJobType.V2_LOGIC_BLOCK_TEST_SEQUENTIAL_GROUP);
	}

	/**
	 * The job adds AutomationBatchError entries when a test fails to run.
	 */
	@Override
	public Class<? extends BatchJobError> getErrorClass() {
		return AutomationBatchError.class;
	}
}
