/*
 * Serial batch job that generates one LogicBlock through GenerationExecutionUtility. It reports
 * the stored GenerationBatchJobResults as the notification name, details and status. When no
 * results are present it uses fixed text, or FAILED for the status.
 */
package net.sysaza.generation.batch;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.NotificationStatus;
import net.sysaza.batch.SerialBatchJob;
import net.sysaza.nwcontext.NwContext;

import org.checkerframework.checker.nullness.qual.NonNull;

public class LogicBlockGenerationBatchJob extends SerialBatchJob {


  protected LogicBlockGenerationBatchJob(@NonNull BatchJobContext jobContext) {
    super(jobContext);
  }

  @Override
  public void execute(@NonNull NwContext nwUserContext) {
    // isApp false selects the LogicBlock path.
    GenerationExecutionUtility.executeSerial(nwUserContext, getJobContext(), false);
  }


  @Override
  public @NonNull String getNotificationMessage(NwContext nwContext) {
    // The cast assumes results were stored by executeSerial.
    GenerationBatchJobResults jobResults = (GenerationBatchJobResults) getJobContext()
        .getJobResults();
    return jobResults == null ? "LogicBlock Generation" : jobResults.getName();
  }

  @Override
  public @NonNull String getNotificationDetails(@NonNull NwContext nwContext) {
    GenerationBatchJobResults jobResults = (GenerationBatchJobResults) getJobContext()
        .getJobResults();
    return jobResults == null ? "LogicBlock Generation"
        : jobResults.getNotificationDetails(nwContext);
  }

  @Override
  public @NonNull NotificationStatus getNotificationStatus() {
    GenerationBatchJobResults jobResults = (GenerationBatchJobResults) getJobContext()
        .getJobResults();
    NotificationStatus notificationStatus =
        jobResults == null ? null : jobResults.getNotificationStatus();

    // Missing results and a missing status both report FAILED.
    return notificationStatus == null ? NotificationStatus.FAILED : notificationStatus;
  }
}
