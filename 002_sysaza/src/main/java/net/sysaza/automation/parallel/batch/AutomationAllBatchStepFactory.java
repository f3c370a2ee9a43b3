/*
 * Registers the parallel application-test step with the batch framework. For the APPTEST_PARALLEL
 * step type it supplies AutomationAllBatchStepParameter as the parameter class and
 * AutomationBatchError as the error class, and it builds an AutomationAllBatchStep around each
 * step context it is handed.
 */
package net.sysaza.automation.parallel.batch;

import java.util.EnumSet;
import java.util.Set;

import net.sysaza.automation.batch.AutomationBatchError;
import net.sysaza.batch.BatchJobError;
import net.sysaza.batch.BatchStep;
import net.sysaza.batch.BatchStepContext;
import net.sysaza.batch.BatchStepFactory;
import net.sysaza.batch.BatchStepParameters;
import net.sysaza.batch.BatchStepType;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class AutomationAllBatchStepFactory implements BatchStepFactory{


	@Override
	public @NonNull Set<BatchStepType> getTypes() {
		// EnumSet.of with a single constant means this factory answers for exactly one step type.
		return EnumSet.of(BatchStepType.APPTEST_PARALLEL);
	}

	@Override
	public Class<? extends BatchStepParameters> getParametersClass() {
		return AutomationAllBatchStepParameter.class;
	}

	@Override
	public @NonNull
	BatchStep getStepInstance(@NonNull BatchStepContext stepContext) {
		return new AutomationAllBatchStep(stepContext);
	}

	@Override
	public @Nullable Class<? extends BatchJobError> getErrorClass() {
		return AutomationBatchError.class;
	}

}
