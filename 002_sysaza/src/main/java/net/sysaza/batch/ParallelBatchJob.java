package net.sysaza.batch;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

/**
 * A job that adds steps in initialize; the runtime runs the steps concurrently, then finish.
 */
public abstract class ParallelBatchJob extends BatchJob {

    /**
     * The step instance most recently made for this job in this runtime.
     */
    protected volatile BatchStep step;

    protected ParallelBatchJob(BatchJobContext jobContext) {
        super(jobContext);
    }

    public abstract void initialize(NwContext nwUserContext) throws NwException;

    /**
     * Ends the job FAILED when a step failed, else SUCCESS.
     */
    public void finish(NwContext nwUserContext) throws NwException {
        BatchJobSteps steps = getJobContext().getJobSteps();
        getJobContext().setStatus(steps != null && steps.getStepsFailed() > 0 ? BatchJobStatus.FAILED : BatchJobStatus.SUCCESS);
    }

    /**
     * Finishes a job whose runner stopped after its steps.
     */
    public void adoptFinish(NwContext nwUserContext) throws NwException {
        finish(nwUserContext);
    }

    void setStep(BatchStep step) {
        this.step = step;
    }
}
