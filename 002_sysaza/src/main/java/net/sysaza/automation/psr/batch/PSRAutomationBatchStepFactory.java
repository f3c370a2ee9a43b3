/*
 * Registers the PSR_APPTEST_PARALLEL step type, the same type PSRAutomationBatchJob uses when
 * adding steps. Each suite step of that type is built here as a PSRAutomationBatchStep, with
 * PSRAutomationBatchStepParameter for parameters and AutomationBatchError for errors.
 */
package net.sysaza.automation.psr.batch;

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

public class PSRAutomationBatchStepFactory implements BatchStepFactory {

	@Override
	public @NonNull Set<BatchStepType> getTypes() {
		return EnumSet.of(BatchStepType.PSR_APPTEST_PARALLEL);
	}

	@Override
	public Class<? extends BatchStepParameters> getParametersClass() {
		return PSRAutomationBatchStepParameter.class;
	}

	@Override
	public @NonNull
	BatchStep getStepInstance(@NonNull BatchStepContext stepContext) {
		// Creates a new step per context; the step pulls its typed parameters from the context in
		// its constructor.
		return new PSRAutomationBatchStep(stepContext);
	}

	@Override
	public @Nullable Class<? extends BatchJobError> getErrorClass() {
		return AutomationBatchError.class;
	}

}
