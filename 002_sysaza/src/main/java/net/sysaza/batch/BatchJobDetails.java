/*
 * Copies a job context into plain values when it is built: enum values become names, results,
 * errors and steps become BSON Documents, and dates become ISO strings. The snapshot therefore
 * stays fixed while the job goes on.
 */
package net.sysaza.batch;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.bson.Document;

/**
 * A snapshot of a job as it is shown: status, summary, progress, results, errors, steps and the
 * notification.
 */
@NwDataEnabled
public class BatchJobDetails {

    @NwDataField(key = "nwId")
    private String nwId;

    @NwDataField(key = "JobType")
    private String jobType;

    @NwDataField(key = "Status")
    private String status;

    @NwDataField(key = "Summary")
    private String summary;

    @NwDataField(key = "Progress")
    private String progress;

    @NwDataField(key = "Results")
    private Document results;

    @NwDataField(key = "Errors")
    private List<Document> errors = new ArrayList<>();

    @NwDataField(key = "Steps")
    private List<Document> steps = new ArrayList<>();

    @NwDataField(key = "NotificationMessage")
    private String notificationMessage;

    @NwDataField(key = "NotificationDetails")
    private String notificationDetails;

    @NwDataField(key = "CreatedDate")
    private String createdDate;

    @NwDataField(key = "EndedDate")
    private String endedDate;

    BatchJobDetails() {
    }

    BatchJobDetails(BatchJobContext jc) {
        nwId = jc.getNwId();
        // Stored as enum names; getStatus turns the name back with valueOf.
        jobType = jc.getType().name();
        status = jc.getStatus().name();
        summary = jc.getSummary();
        progress = jc.getProgress();
        // A conversion failure stops copying results, errors and steps at that point and adds one
        // error document with the message; whatever was copied before it stays.
        try {
            results = NwDataUtils.objectToDocument(jc.getJobResults());
            for (BatchJobError error : jc.getErrors()) {
                errors.add(NwDataUtils.objectToDocument(error));
            }
            if (jc.getJobSteps() != null) {
                for (BatchStepContext step : jc.getJobSteps().getSteps()) {
                    // Each step is reduced to its type, status and error, with the error converted
                    // like the job's own.
                    steps.add(new Document("StepType", step.getType().name()).append("Status", step.getStatus().name())
                        .append("Error", NwDataUtils.objectToDocument(step.getError())));
                }
            }
        } catch (NwSysDataUtilsException ex) {
            errors.add(new Document("ErrorDescription", ex.getMessage()));
        }
        notificationMessage = jc.getNotificationMessage();
        notificationDetails = jc.getNotificationDetails();
        createdDate = NwDateUtils.toISODateTime(jc.getCreatedDate());
        // A job that has not ended passes a null end date here.
        endedDate = NwDateUtils.toISODateTime(jc.getEndedDate());
    }

    public String getNwId() {
        return nwId;
    }

    public BatchJobStatus getStatus() {
        // Throws IllegalArgumentException for a name that is not a BatchJobStatus.
        return BatchJobStatus.valueOf(status);
    }

    public String getSummary() {
        return summary;
    }

    public String getProgress() {
        return progress;
    }

    public Document getResults() {
        return results;
    }

    public List<Document> getErrors() {
        return errors;
    }

    @Override
    public boolean equals(Object other) {
        // Only id, status, progress, summary and end date are compared, and hashCode hashes the
        // same five, so two snapshots of one job compare unequal once any of these has moved.
        if (!(other instanceof BatchJobDetails)) {
            return false;
        }
        BatchJobDetails that = (BatchJobDetails) other;
        return Objects.equals(nwId, that.nwId) && Objects.equals(status, that.status) && Objects.equals(progress, that.progress)
            && Objects.equals(summary, that.summary) && Objects.equals(endedDate, that.endedDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(nwId, status, progress, summary, endedDate);
    }
}
