/*
 * Holds one job's state, shared by the submitting thread, the runtime threads that run the job and
 * its steps, and pollers that read the status and end date. Builder fills the identity fields from
 * an NwContext once. The runtime's package-private setters stamp the id, dates, dependency status
 * and notification. The job updates status, summary, progress, results and errors through the
 * public setters. Fields written while the job runs are volatile or copy-on-write lists, so
 * readers on other threads see the latest values.
 */
package net.sysaza.batch;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sysaza.composer.JCJobSubmissionParams;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

/**
 * A submitted job as the repository keeps it: who submitted it and where it runs, its type and
 * parameters, what it waits for, and its status, progress, results, errors and steps.
 */
@NwDataEnabled
public class BatchJobContext {

    @NwDataField(key = "JobType")
    private BatchJobType type;

    @NwDataField(key = "User")
    private String user;

    @NwDataField(key = "Tenant")
    private String tenant;

    @NwDataField(key = "Zone")
    private String zone;

    @NwDataField(key = "Lifecycle")
    private String lifecycle;

    @NwDataField(key = "Parameters")
    private BatchJobParameters parameters;

    /**
     * Ids of jobs that must end before this one starts; the runtime waits for each in list order.
     */
    @NwDataField(key = "Dependencies")
    private List<String> dependencies = new ArrayList<>();
    /**
     * Has no NwDataField key, unlike its neighbours; true makes a failed dependency skip the job.
     */
    private boolean skipOnDependencyFailure = true;

    @NwDataField(key = "SequentialExecutionKey")
    private String sequentialExecutionKey;

    @NwDataField(key = "Notification")
    private boolean notification = true;

    /**
     * Starts as SUBMITTED, and is volatile because the job thread writes it while waitForJobs and
     * awaitEnd read it from other threads.
     */
    @NwDataField(key = "Status")
    private volatile BatchJobStatus status = BatchJobStatus.SUBMITTED;

    @NwDataField(key = "Summary")
    private volatile String summary;

    @NwDataField(key = "Progress")
    private volatile String progress;

    @NwDataField(key = "JobResults")
    private volatile BatchJobResults jobResults;

    /**
     * Copy-on-write, so errors can be added while another thread iterates the list, as
     * BatchJobDetails does.
     */
    @NwDataField(key = "Errors")
    private List<BatchJobError> errors = new CopyOnWriteArrayList<>();

    /**
     * Created lazily by addStep; null means the job added no steps, which runSteps treats as
     * nothing to run.
     */
    @NwDataField(key = "JobSteps")
    private volatile BatchJobSteps jobSteps;

    /**
     * Set by the runtime only when a dependency failed and the job is skipped;
     * BatchJob.onDependencyFailure copies it into the status.
     */
    @NwDataField(key = "DependencyStatus")
    private BatchJobStatus dependencyStatus;

    @NwDataField(key = "AdoptionCount")
    private int adoptionCount;

    @NwDataField(key = "CreatedDate")
    private ZonedDateTime createdDate;

    @NwDataField(key = "StartedDate")
    private volatile ZonedDateTime startedDate;

    @NwDataField(key = "EndedDate")
    private volatile ZonedDateTime endedDate;

    @NwDataField(key = "Heartbeat")
    private volatile ZonedDateTime heartbeat;

    @NwDataField(key = "NotificationMessage")
    private volatile String notificationMessage;

    @NwDataField(key = "NotificationDetails")
    private volatile String notificationDetails;

    /**
     * Has no NwDataField key; Operator.submit assigns it a random UUID, and it is null until then.
     */
    private volatile String nwId;

    /**
     * Package-private, so code outside the package makes a context through Builder.
     */
    BatchJobContext() {
    }

    public String getNwId() {
        return nwId;
    }

    void setNwId(String nwId) {
        this.nwId = nwId;
    }

    public BatchJobType getType() {
        return type;
    }

    public String getUser() {
        return user;
    }

    public String getTenant() {
        return tenant;
    }

    public String getZone() {
        return zone;
    }

    public String getLifecycle() {
        return lifecycle;
    }

    @SuppressWarnings("unchecked")
    public <T extends BatchJobParameters> T getParameters() {
        // Unchecked: the type comes from the caller's assignment, and a mismatch fails there with
        // ClassCastException, not here.
        return (T) parameters;
    }

    public List<String> getDependencies() {
        // Returns the live list, so a caller's changes alter what the runtime later waits on.
        return dependencies;
    }

    public boolean isSkipOnDependencyFailure() {
        return skipOnDependencyFailure;
    }

    public String getSequentialExecutionKey() {
        return sequentialExecutionKey;
    }

    public boolean isNotification() {
        return notification;
    }

    public BatchJobStatus getStatus() {
        return status;
    }

    public void setStatus(BatchJobStatus status) {
        this.status = status;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    public BatchJobResults getJobResults() {
        return jobResults;
    }

    public void setJobResults(BatchJobResults jobResults) {
        this.jobResults = jobResults;
    }

    public List<BatchJobError> getErrors() {
        return errors;
    }

    public void addError(BatchJobError error) {
        errors.add(error);
    }

    public BatchJobSteps getJobSteps() {
        return jobSteps;
    }

    /**
     * Adds a step for the runtime to run after the job's initialize.
     */
    public synchronized BatchStepContext addStep(BatchStepType stepType, BatchStepParameters stepParameters) {
        // Creation and numbering happen under the lock, so concurrent calls cannot both make a
        // list or take the same number.
        if (jobSteps == null) {
            jobSteps = new BatchJobSteps();
        }
        // Step numbers start at 1: the first call sees 0 steps and numbers its step 1, and the
        // third call numbers its step 3.
        BatchStepContext step = new BatchStepContext(this, jobSteps.getStepsTotal() + 1, stepType, stepParameters);
        jobSteps.add(step);
        return step;
    }

    public BatchJobStatus getDependencyStatus() {
        return dependencyStatus;
    }

    void setDependencyStatus(BatchJobStatus dependencyStatus) {
        this.dependencyStatus = dependencyStatus;
    }

    public int getAdoptionCount() {
        return adoptionCount;
    }

    public ZonedDateTime getCreatedDate() {
        return createdDate;
    }

    void setStartedDate(ZonedDateTime startedDate) {
        this.startedDate = startedDate;
    }

    public ZonedDateTime getEndedDate() {
        return endedDate;
    }

    void setEndedDate(ZonedDateTime endedDate) {
        this.endedDate = endedDate;
    }

    /**
     * Marks the job alive for the given time from now.
     */
    public void updateHeartbeat(Duration timeout) {
        // With a 10-minute timeout this stores now plus 10 minutes, so the field holds when the
        // job would count as orphaned, not when it last reported.
        heartbeat = ZonedDateTime.now().plus(timeout);
    }

    public String getNotificationMessage() {
        return notificationMessage;
    }

    public String getNotificationDetails() {
        return notificationDetails;
    }

    void setNotification(String message, String details) {
        // Message and details are written together, before the runtime stamps the end date.
        this.notificationMessage = message;
        this.notificationDetails = details;
    }

    public BatchJobDetails toBatchJobDetails() {
        // A snapshot, so later changes to this context do not show in it.
        return new BatchJobDetails(this);
    }

    /**
     * Builds a job context for the given context's user, tenant, zone and lifecycle; the summary
     * comes from the parameters.
     */
    public static class Builder {

        private final BatchJobContext jobContext = new BatchJobContext();
        private final NwContext nwCtx;

        public Builder(NwContext nwCtx, BatchJobType type, BatchJobParameters parameters) {
            this.nwCtx = nwCtx;
            jobContext.type = type;
            jobContext.parameters = parameters;
            // User, tenant, zone and lifecycle are read once here, so later changes to nwCtx are
            // not seen; setZone can still replace the zone.
            jobContext.user = nwCtx.getUser();
            jobContext.tenant = nwCtx.getTenant();
            jobContext.zone = nwCtx.getZone();
            jobContext.lifecycle = nwCtx.getLifecycle();
        }

        public Builder setDependencies(Collection<String> dependencies) {
            // Copied, so later changes to the caller's collection do not reach the job; null gives
            // an empty list.
            jobContext.dependencies = dependencies == null ? new ArrayList<>() : new ArrayList<>(dependencies);
            return this;
        }

        /**
         * Whether the job is skipped when a dependency fails (the default) or runs all the same.
         */
        public Builder setSkipOnDependencyFailure(boolean skipOnDependencyFailure) {
            jobContext.skipOnDependencyFailure = skipOnDependencyFailure;
            return this;
        }

        /**
         * Dependencies are looked up in this runtime whatever the zone.
         */
        public Builder setDependencyZone(String dependencyZone) {
            return this;
        }

        public Builder setSequentialExecutionKey(String sequentialExecutionKey) {
            jobContext.sequentialExecutionKey = sequentialExecutionKey;
            return this;
        }

        /**
         * The runtime keeps no submission parameters.
         */
        public Builder setJCJobSubmissionParams(JCJobSubmissionParams jcJobSubmissionParams) {
            return this;
        }

        public Builder setNotification(boolean notification) {
            jobContext.notification = notification;
            return this;
        }

        public Builder setZone(String zone) {
            jobContext.zone = zone;
            return this;
        }

        public BatchJobContext build() {
            // The summary is computed from the parameters at build time with the builder's
            // NwContext, and the creation time is stamped at the same point.
            jobContext.summary = jobContext.parameters.getSummary(nwCtx);
            jobContext.createdDate = ZonedDateTime.now();
            return jobContext;
        }
    }
}
