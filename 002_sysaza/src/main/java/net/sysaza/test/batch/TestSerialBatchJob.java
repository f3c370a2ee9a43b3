/*
 * Scripted serial test job: it can block until released, throw on demand, or count through a
 * number of iterations with a sleep each, reporting progress and finishing with a chosen status.
 * Progress is written back into the parameters, and the loop starts from the stored index rather
 * than zero. setWait, from WaitingBatchJob, is called from another thread to release execute,
 * which waits on this object's monitor; orphan timeout, adoption and notification text also come
 * from the parameters.
 */
package net.sysaza.test.batch;

import java.time.Duration;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobStatus;
import net.sysaza.batch.SerialBatchJob;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwLevel;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

public class TestSerialBatchJob extends SerialBatchJob implements WaitingBatchJob {

  public static final String ON_DEPENDENCY_FAILURE_MESSAGE = "onDependencyFailure was called";

  // @fb:fbbugs.mt.fi.FieldIsFinal
  private final TestSerialJobParameters params;

  private volatile boolean wait;
  private volatile String logLevel;

  TestSerialBatchJob(@NonNull BatchJobContext jobContext) {
    super(jobContext);
    // Job parameters is assignable.
    params = jobContext.getParameters();
    wait = params.isWait();
  }

  public void execute(@NonNull NwContext nwUserContext) throws NwException {
    BatchJobContext jobContext = getJobContext();
    try {
      synchronized (this) {
        while (wait) {
          wait();
        }
      }
      String message = params.getExceptionMessage();
      if (!StringUtils.isEmpty(message)) {
        if (message.equals("null")) {
          // A NullPointerException carrying both a cause and a suppressed exception.
          RuntimeException ex = new NullPointerException(null);
          ex.initCause(new RuntimeException("Cause"));
          ex.addSuppressed(new RuntimeException("Suppressed"));
          throw ex;
        } else {
          throw new TestBatchJobException(TestBatchJobException.ErrorCodeBatch.BATCH_EXCEPTION, message);
        }
      } else {
        int i = params.getIndex();
        int max = params.getIterations();
        int delay = params.getDelay();
        jobContext.setProgress(String.format("%d iterations of %d completed", i, max));
        // Runs until the count reaches max or checkJobContext returns false; e.g. index 2,
        // iterations 5, delay 100 sleeps three times for 100 ms and ends with i = 5.
        while (i < max && checkJobContext()) {
          Thread.sleep(delay);
          i++;
          jobContext.setProgress(String.format("%d iterations of %d completed", i, max));
          params.setIndex(i);
          int current = i;
          NwServerLogger.trace(() -> String.format("Job %s, %d iterations of %d completed", params.getName(), current, max));
          // Kept from the last iteration; stays null if the loop body never runs.
          logLevel = NwServerLogger.getContextLevel();
        }
        // An index already past max, say 6 of 5, skips the loop and lands in the STOPPED branch; 0
        // of 0 completes at once.
        if (i == max) {
          jobContext.setJobResults(new TestSerialJobResults(params.getResultString(), NwServerLogger.getContextLevel()));
          // Error 100 is added only if the context already shows FAILED before the final status is
          // set.
          if (jobContext.getStatus() == BatchJobStatus.FAILED) {
            jobContext.addError(new TestSerialJobError(100, "Test error message"));
          }
          jobContext.setStatus(params.getFinalStatus());
        } else {
          jobContext.setStatus(BatchJobStatus.STOPPED);
          jobContext.addError(new TestSerialJobError(101, "Stopped"));
        }
      }
    } catch (InterruptedException e) {
      // Status and errors are left as they were; only the interrupt flag is restored.
      Thread.currentThread().interrupt();
    }
  }

  @Override
  public @NonNull Duration orphanTimeout() {
    Integer orphanTimeout = params.getOrphanTimeout();
    // For example 30 gives a 30-second timeout; null defers to the base class.
    return orphanTimeout == null ? super.orphanTimeout() : Duration.ofSeconds(orphanTimeout);
  }

  @Override
  public void adoptOrphan(@NonNull NwContext nwUserContext) throws NwException {
    BatchJobStatus adoptionStatus = params.getAdoptionStatus();
    if (adoptionStatus == null) {
      super.adoptOrphan(nwUserContext);
    } else {
      getJobContext().setStatus(adoptionStatus);
    }
  }

  public void onDependencyFailure(@NonNull NwContext nwUserContext) {
    getJobContext().setJobResults(new TestSerialJobResults(ON_DEPENDENCY_FAILURE_MESSAGE));
  }

  public @NonNull String getNotificationMessage(NwContext nwContext) {
    return params.getSummary(nwContext) + " - " + getJobContext().getStatus().getLabel();
  }

  @Override
  public synchronized void setWait(boolean wait) {
    this.wait = wait;
    notifyAll();
  }

  public NwLevel getNwServerLoggerContextLevel() {
    return NwLevel.parse(logLevel);
  }
}
