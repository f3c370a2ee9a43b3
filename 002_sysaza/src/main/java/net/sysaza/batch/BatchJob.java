package net.sysaza.batch;

import java.time.Duration;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.exceptions.NwException;

/**
 * Base of the jobs the runtime runs: holds the job's context and answers for its notification.
 */
public abstract class BatchJob {

    private final BatchJobContext jobContext;

    protected BatchJob(BatchJobContext jobContext) {
        this.jobContext = jobContext;
    }

    public BatchJobContext getJobContext() {
        return jobContext;
    }

    /**
     * Keeps the job alive; false when the job has been stopped and should end.
     */
    public boolean checkJobContext() {
        jobContext.updateHeartbeat(orphanTimeout());
        return jobContext.getStatus() != BatchJobStatus.STOPPED;
    }

    public abstract String getNotificationMessage(NwContext nwContext);

    public String getNotificationDetails(NwContext nwContext) {
        return jobContext.getSummary() + " - " + jobContext.getStatus().getLabel();
    }

    public NotificationStatus getNotificationStatus() {
        switch (jobContext.getStatus()) {
            case SUCCESS:
            case COMPLETED:
                return NotificationStatus.SUCCESS;
            case WARNING:
                return NotificationStatus.WARNING;
            default:
                return NotificationStatus.FAILED;
        }
    }

    public String getNotificationLink(NwContext nwContext) {
        return null;
    }

    /**
     * How long the job may go without a heartbeat before it counts as orphaned.
     */
    public Duration orphanTimeout() {
        return Duration.ofMinutes(10);
    }

    /**
     * Takes over a job whose runner stopped; by default it is failed.
     */
    public void adoptOrphan(NwContext nwUserContext) throws NwException {
        jobContext.setStatus(BatchJobStatus.FAILED);
    }

    /**
     * Records what the job threw and fails it.
     */
    public void handleThrowable(Throwable throwable) {
        jobContext.addError(new ThrowableError(throwable));
        jobContext.setStatus(BatchJobStatus.FAILED);
    }

    /**
     * Runs instead of the job when one of its dependencies failed.
     */
    public void onDependencyFailure(NwContext nwUserContext) {
        jobContext.setStatus(jobContext.getDependencyStatus());
    }

    /**
     * The error recorded for a throwable that ended a job or a step.
     */
    @NwDataEnabled
    public static class ThrowableError implements BatchJobError {

        @NwDataField(key = "ErrorDescription")
        private String errorDescription;

        @NwDataField(key = "ExceptionClass")
        private String exceptionClass;

        public ThrowableError() {
        }

        public ThrowableError(Throwable throwable) {
            errorDescription = throwable instanceof NwException ? ((NwException) throwable).getTranslatedMessage() : String.valueOf(throwable.getMessage());
            exceptionClass = throwable.getClass().getName();
        }

        public String getErrorDescription() {
            return errorDescription;
        }
    }
}
