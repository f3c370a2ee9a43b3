package net.sysaza.automation.batch;

import java.util.EnumSet;
import java.util.Set;

import net.sysaza.batch.BatchJob;
import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobFactory;
import net.sysaza.batch.BatchJobParameters;
import net.sysaza.batch.BatchJobType;

import org.checkerframework.checker.nullness.qual.NonNull;

public class AutomationBatchJobFactory implements BatchJobFactory {

	@Override
	public @NonNull Class<? extends BatchJobParameters> getParametersClass() {

		return AutomationBatchJobParameter.class;
	}

	@Override
	public @NonNull BatchJob getJobInstance(@NonNull BatchJobContext jobContext) {

		return new AutomationBatchJob(jobContext);
	}

	@Override
	public Set<BatchJobType> getTypes() {

		// Suite, PSR suite and action jobs are built here. The all, all-PSR and compare types
		// queued by AutomationBatchServiceImpl are not handled by this factory.
		return EnumSet.of(BatchJobType.V2_APPTEST, BatchJobType.V2_APPTEST_PSR, BatchJobType.V2_APPTESTACTION);
	}

}
