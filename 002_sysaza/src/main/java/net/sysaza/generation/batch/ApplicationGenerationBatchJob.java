/*
 * Runs an application generation as a serial batch job by handing its context to
 * GenerationExecutionUtility.executeSerial. It builds its notifications from the
 * GenerationBatchJobResults left on that context.
 */
package net.sysaza.generation.batch;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.NotificationStatus;
import net.sysaza.batch.SerialBatchJob;
import net.sysaza.nwcontext.NwContext;

import org.checkerframework.checker.nullness.qual.NonNull;

public class ApplicationGenerationBatchJob extends SerialBatchJob {

	/**
	 * Protected, so outside this package only subclasses can call it.
	 */
	protected ApplicationGenerationBatchJob(@NonNull BatchJobContext jobContext) {
		super(jobContext);
	}

	@Override
	public void execute(@NonNull NwContext nwUserContext) {
		GenerationExecutionUtility.executeSerial(nwUserContext, this.getJobContext(), true);
	}

	@Override
	public @NonNull String getNotificationMessage(@NonNull NwContext nwContext) {

		// With no results on the context, the fixed text "Application Generation" is used for both
		// the message and the details.
		GenerationBatchJobResults jobResults = (GenerationBatchJobResults) this.getJobContext().getJobResults();
		return jobResults == null ? "Application Generation" : jobResults.getName();
	}

	@Override
	public @NonNull String getNotificationDetails(@NonNull NwContext nwContext) {

		GenerationBatchJobResults jobResults = (GenerationBatchJobResults) this.getJobContext().getJobResults();
		return jobResults == null ? "Application Generation" : jobResults.getNotificationDetails(nwContext);
	}

	@Override
	public @NonNull NotificationStatus getNotificationStatus() {

		GenerationBatchJobResults jobResults = (GenerationBatchJobResults) this.getJobContext().getJobResults();

		// A missing result object and a null status both report FAILED.
		NotificationStatus notificationStatus = jobResults == null ? null : jobResults.getNotificationStatus();
		return notificationStatus == null ? NotificationStatus.FAILED : notificationStatus;
	}
}
