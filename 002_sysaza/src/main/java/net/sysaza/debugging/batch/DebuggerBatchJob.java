/*
 * Runs a debugger request as a serial batch job. execute checks that the parameters are
 * DebuggerBatchJobParameters. It then picks a DebugTargetHandler from the details' "targetType",
 * hands the details to it and marks the job completed. Before the handler runs, the job registers
 * itself in the NwContext under a fixed property key. The package-level updateProgress and
 * checkForCanceled look it up under that same key, so they reach the job only while that context
 * carries it.
 */
package net.sysaza.debugging.batch;

import java.util.Objects;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobParameters;
import net.sysaza.batch.BatchJobStatus;
import net.sysaza.batch.SerialBatchJob;
import net.sysaza.debugging.DebugTargetHandler;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class DebuggerBatchJob extends SerialBatchJob {

	/**
	 * Set by execute and null until then, which is why getNotificationMessage checks it before
	 * use.
	 */
	private DebugTargetHandler targetHandler;

	public DebuggerBatchJob(@NonNull BatchJobContext jobContext) {
		super(jobContext);
	}

	@Override
	public void execute(@NonNull NwContext nwContext) throws NwException {

		BatchJobParameters jobParams = this.getJobContext().getParameters();
		Objects.requireNonNull(jobParams, "DebuggerBatchJob parameter can not be null");
		if (!(jobParams instanceof DebuggerBatchJobParameters)) {
			throw new IllegalArgumentException("Incorrect parameter parameter type for DebuggerBatchJob, type="
					+ jobParams.getClass().getName());
		}

		DebuggerBatchJobParameters debugParams = (DebuggerBatchJobParameters) jobParams;

		Document jobDetails = debugParams.getJobDetails();

		// Must come before targetHandler.execute, so progress and cancel calls made during the run
		// can find this job.
		nwContext.setProperty("_net.sysaza.debugging.batch.DebuggerBatchJob", this);

		String targetType = jobDetails.getString("targetType");
		this.targetHandler = DebugTargetHandler.getTargetHandler(targetType, this.getJobContext().getNwId());

		this.targetHandler.execute(nwContext, jobDetails);

		this.getJobContext().setStatus(BatchJobStatus.COMPLETED);
	}

	@Override
	public @NonNull String getNotificationMessage(NwContext nwContext) {

		if (this.targetHandler != null) {
			return this.targetHandler.getNotificationMessage(nwContext.getLocale());
		}

		return "TBD";
	}

	/**
	 * Stores text as the job's progress and returns what checkJobContext answers; with no job in
	 * the context nothing is stored and the result is true.
	 */
	static boolean updateProgress(@NonNull NwContext ctx, @NonNull String text) {

		boolean result = true;

		DebuggerBatchJob job = ctx
				.getProperty(DebuggerBatchJob.class, "_net.sysaza.debugging.batch.DebuggerBatchJob");
		if (job != null) {
			BatchJobContext jobContext = job.getJobContext();
			jobContext.setProgress(text);
			result = job.checkJobContext();
		}

		return result;
	}

	/**
	 * Reports canceled exactly when checkJobContext returns false; with no job in the context it
	 * returns false.
	 */
	static boolean checkForCanceled(@NonNull NwContext ctx) {

		boolean result = false;

		DebuggerBatchJob job = ctx
				.getProperty(DebuggerBatchJob.class, "_net.sysaza.debugging.batch.DebuggerBatchJob");
		if (job != null) {
			result = !job.checkJobContext();
		}

		return result;
	}
}
