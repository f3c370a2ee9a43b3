/*
 * Parallel test batch job whose behaviour is set by its parameters. initialize can block until
 * another thread clears the wait flag through setWait. It then throws if a message was requested,
 * and otherwise adds one TEST_PARALLEL step per step parameter entry. finish can force a chosen
 * status, orphanTimeout can be set in seconds, and the two step setters forward to the current
 * step.
 */
package net.sysaza.test.batch;

import java.time.Duration;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobStatus;
import net.sysaza.batch.BatchStepType;
import net.sysaza.batch.ParallelBatchJob;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

public class TestParallelBatchJob extends ParallelBatchJob implements WaitingBatchJob {

    private final TestParallelJobParameters params;
    /**
     * Read inside the monitor in initialize; setWait changes it under the same lock and calls
     * notifyAll, which wakes the waiting loop.
     */
    private volatile boolean wait;

    /**
     * Instantiate from {@link net.sysaza.test.batch.TestParallelBatchJobFactory}.
     */
    TestParallelBatchJob(@NonNull BatchJobContext jobContext) {
        super(jobContext);

        this.params = jobContext.getParameters();
        this.wait = params.isWait();
    }

    @Override
    public void initialize(@NonNull NwContext nwUserContext) throws NwException {
        BatchJobContext jobContext = getJobContext();
        try {
            synchronized (this) {
                // The loop re-checks the flag after each wakeup, including spurious ones, and
                // exits only once wait is false.
                while (wait) {
                    this.wait();
                }
            }

            String message = params.getExceptionMessage();
            if (!StringUtils.isEmpty(message)) {
                // The literal text null throws a NullPointerException, which is not an
                // NwException; any other non-empty text becomes a BATCH_EXCEPTION carrying that
                // text.
                if (message.equals("null")) {
                    throw new NullPointerException(null);
                } else {
                    throw new TestBatchJobException(TestBatchJobException.ErrorCodeBatch.BATCH_EXCEPTION, message);
                }
            }

            params.getStepParametersList().forEach(
                    stepParameters -> jobContext.addStep(BatchStepType.TEST_PARALLEL, stepParameters));
        } catch (InterruptedException e) {
            // An interrupt while waiting marks the job failed with a fixed summary, adds no steps,
            // and restores the thread's interrupt flag.
            jobContext.setStatus(BatchJobStatus.FAILED);
            jobContext.setSummary("Job was interrupted!");
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void finish(@NonNull NwContext nwUserContext) throws NwException {
        BatchJobStatus status = params.getFinishStatus();
        // A null finish status keeps the parent's finish; otherwise the status is set directly and
        // the parent's finish is skipped.
        if (status == null) {
            super.finish(nwUserContext);
        } else {
            getJobContext().setStatus(status);
        }
    }

    @Override
    public @NonNull Duration orphanTimeout() {
        Integer orphanTimeout = params.getOrphanTimeout();
        // An orphan timeout of 30 gives a 30-second duration; null keeps the parent's value.
        return orphanTimeout == null
                ? super.orphanTimeout()
                : Duration.ofSeconds(orphanTimeout);
    }

    @Override
    public @NonNull String getNotificationMessage(NwContext nwContext) {
        // The parameters' summary followed by the current status label.
        return params.getSummary(nwContext)
                + " - " + getJobContext().getStatus().getLabel();
    }

    @Override
    public synchronized void setWait(boolean wait) {
        this.wait = wait;
        this.notifyAll();
    }

    /**
     * Casts the inherited step field, so this throws unless the current step is a
     * TestParallelBatchStep.
     */
    public void setStepWait(boolean wait) {
        ((TestParallelBatchStep) step).setWait(wait);
    }

    public void setStepAdoptWait(boolean adoptWait) {
        ((TestParallelBatchStep) step).setAdoptWait(adoptWait);
    }
}
