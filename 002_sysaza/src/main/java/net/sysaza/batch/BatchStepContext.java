/*
 * Holds one step's number, type, parameters and outcome under the keys its data fields name. A job
 * reference travels with it but is not a data field and is transient, so it is set only by the
 * four-argument constructor. Status starts as SUBMITTED. Status, error and summary are volatile,
 * so a value one thread writes is seen by the threads that read it later.
 */
package net.sysaza.batch;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

/**
 * One step of a parallel job: its type, parameters, status and error.
 */
@NwDataEnabled
public class BatchStepContext {

    @NwDataField(key = "StepNumber")
    private int stepNumber;

    @NwDataField(key = "StepType")
    private BatchStepType type;

    @NwDataField(key = "Parameters")
    private BatchStepParameters parameters;

    /**
     * Stays SUBMITTED until a runner calls setStatus.
     */
    @NwDataField(key = "Status")
    private volatile BatchJobStatus status = BatchJobStatus.SUBMITTED;

    @NwDataField(key = "Error")
    private volatile BatchJobError error;

    @NwDataField(key = "Summary")
    private volatile String summary;

    private transient BatchJobContext jobContext;

    /**
     * Leaves jobContext null, so getJobContext returns null for a context built this way.
     */
    BatchStepContext() {
    }

    BatchStepContext(BatchJobContext jobContext, int stepNumber, BatchStepType type, BatchStepParameters parameters) {
        this.jobContext = jobContext;
        this.stepNumber = stepNumber;
        this.type = type;
        this.parameters = parameters;
    }

    public int getStepNumber() {
        return stepNumber;
    }

    public BatchStepType getType() {
        return type;
    }

    /**
     * The caller picks T, and the cast is not checked here. A wrong type fails with
     * ClassCastException where the result is assigned, not inside this method.
     */
    @SuppressWarnings("unchecked")
    public <T extends BatchStepParameters> T getParameters() {
        return (T) parameters;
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

    public BatchJobError getError() {
        return error;
    }

    public void setError(BatchJobError error) {
        this.error = error;
    }

    /**
     * The job the step belongs to.
     */
    public BatchJobContext getJobContext() {
        return jobContext;
    }
}
