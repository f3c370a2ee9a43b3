/*
 * Runs one test step of a parallel batch job whose behavior is scripted by its
 * TestParallelStepParameters: it can block until released, throw on demand, sleep, then report a
 * chosen status. The constructor copies the two wait flags from the parameters. execute and
 * adoptOrphan each loop on one flag under this object's monitor, and setWait or setAdoptWait,
 * called from another thread, change that flag and wake them. The logger context level seen by the
 * executing thread is recorded so a test can read it afterwards.
 */
package net.sysaza.test.batch;

import net.sysaza.batch.AbstractBatchStep;
import net.sysaza.batch.BatchJobStatus;
import net.sysaza.batch.BatchStepContext;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwLevel;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

public class TestParallelBatchStep extends AbstractBatchStep {

  // @fb:fbbugs.mt.fi.FieldIsFinal
  private final TestParallelStepParameters params;

  /**
   * Guarded by this object's monitor; while true, execute stays blocked until setWait(false).
   */
  private volatile boolean wait;

  private volatile boolean adoptWait;

  private volatile String logLevel;

  TestParallelBatchStep(@NonNull BatchStepContext stepContext) {
    super(stepContext);
    params = stepContext.getParameters();
    wait = params.isWait();
    adoptWait = params.isAdoptWait();
  }

  public void execute(@NonNull NwContext nwUserContext) throws NwException {
    try {
      // Captured on the executing thread before any waiting, so it is set even if the step later
      // throws.
      logLevel = NwServerLogger.getContextLevel();
      synchronized (this) {
        while (wait) {
          wait();
        }
      }
      String message = params.getExceptionMessage();
      if (!StringUtils.isEmpty(message)) {
        // The literal text "null" selects a NullPointerException; any other non-empty message
        // selects a TestBatchJobException.
        if (message.equals("null")) {
          throw new NullPointerException(null);
        } else {
          throw new TestBatchJobException(TestBatchJobException.ErrorCodeBatch.BATCH_EXCEPTION, message);
        }
      } else {
        // Simply sleep for a given amount of milliseconds...
        Thread.sleep(params.getDelay());
        BatchJobStatus jobStatus = params.getFinalStatus();
        stepContext.setStatus(jobStatus);
        if (jobStatus == BatchJobStatus.FAILED) {
          stepContext.setError(new TestParallelJobError("Step Failed!"));
        }
        NwServerLogger.trace(() -> String.format("Step %s finished", params.getName()));
      }
    } catch (InterruptedException e) {
      stepContext.setStatus(BatchJobStatus.FAILED);
      stepContext.setError(new TestParallelJobError("Step was interrupted!"));
      // Restores the interrupt flag that the catch cleared, so callers up the stack still see it.
      Thread.currentThread().interrupt();
    }
  }

  @Override
  public void adoptOrphan(@NonNull NwContext nwUserContext) throws NwException {
    try {
      synchronized (this) {
        while (adoptWait) {
          wait();
        }
      }
      // A null status hands adoption to the base class; otherwise that status is applied directly.
      BatchJobStatus adoptionStatus = params.getAdoptionStatus();
      if (adoptionStatus == null) {
        super.adoptOrphan(nwUserContext);
      } else {
        getStepContext().setStatus(adoptionStatus);
      }
    } catch (InterruptedException e) {
      stepContext.setStatus(BatchJobStatus.FAILED);
      stepContext.setError(new TestParallelJobError("Step was interrupted!"));
      Thread.currentThread().interrupt();
    }
  }

  public synchronized void setWait(boolean wait) {
    this.wait = wait;
    notifyAll();
  }

  public synchronized void setAdoptWait(boolean adoptWait) {
    this.adoptWait = adoptWait;
    notifyAll();
  }

  public NwLevel getNwServerLoggerContextLevel() {
    return NwLevel.parse(logLevel);
  }
}
