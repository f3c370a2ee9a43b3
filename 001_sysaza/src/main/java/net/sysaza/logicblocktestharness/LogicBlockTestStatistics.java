/*
 * Counts passed and failed results for a test job, folds in the totals of child statistics as
 * separate sub counts, and records job and test timestamps. The status string can be changed
 * freely until setTerminated is called; after that it is frozen. The timers must be started and
 * stopped before the duration getters are read.
 */
package net.sysaza.logicblocktestharness;

import java.time.Duration;
import java.time.ZonedDateTime;

import net.sysaza.utilities.NwDateUtils;

public class LogicBlockTestStatistics {
  private String status = "INCOMPLETE";
  private boolean passed = false;
  /**
   * Set by any failed addResult. Only determineFinalResult copies it into passed, so passed()
   * stays false until that call is made.
   */
  private boolean hasFailedRun = false;
  private boolean terminated = false;
  private int total = 0;
  private int numPassed = 0;
  private int numFailed = 0;
  private int numUncheckedErrors = 0;
  private int subTotal = 0;
  private int subPassed = 0;
  private int subFailed = 0;
  private int subUncheckedErrors = 0;
  private ZonedDateTime jobStartTime;
  private ZonedDateTime jobEndTime;
  private ZonedDateTime testStartTime;
  private ZonedDateTime testEndTime;

  public void addResult(boolean passed) {
    total++;
    if (passed) {
      numPassed++;
    } else {
      numFailed++;
      hasFailedRun = true;
    }
  }

  /**
   * Adds the child's own counts, not its sub counts, so totals from deeper levels are not carried
   * up. For example, a child with total 3 and subTotal 5 adds 3 here.
   */
  public void addSubStats(LogicBlockTestStatistics stats) {
    subTotal += stats.getTotal();
    subPassed += stats.getNumPassed();
    subFailed += stats.getNumFailed();
    subUncheckedErrors += stats.getNumUncheckedErrors();
  }

  public boolean determineFinalResult() {
    passed = !hasFailedRun;
    return passed;
  }

  public boolean passed() {
    return passed;
  }

  public void startJobTimer() {
    jobStartTime = ZonedDateTime.now();
  }

  public void stopJobTimer() {
    jobEndTime = ZonedDateTime.now();
  }

  public void startTestTimer() {
    testStartTime = ZonedDateTime.now();
  }

  public void stopTestTimer() {
    testEndTime = ZonedDateTime.now();
  }

  /**
   * Does nothing once terminated, so a later status update cannot overwrite the termination
   * status.
   */
  public void setStatus(String newStatus) {
    if (!terminated) {
      status = newStatus;
    }
  }

  public void setTerminated(String terminationStatus) {
    terminated = true;
    status = terminationStatus;
  }

  public String getStatus() {
    return status;
  }

  /**
   * Returned as a string; the value is the sum of passed and failed results.
   */
  public String getNumComplete() {
    return Integer.toString(numPassed + numFailed);
  }

  public String getLongSummary() {
    String summary =
        "Status: "
            + status
            + ", Total: "
            + total
            + ", Passed: "
            + numPassed
            + ", Failed: "
            + numFailed;

    // Skipped is only shown when positive, so a normal summary ends at the failed count.
    if (getNumSkipped() > 0) {
      summary += ", Skipped: " + getNumSkipped();
    }

    return summary;
  }

  public boolean isTerminated() {
    return terminated;
  }

  public int getTotal() {
    return total;
  }

  public int getNumPassed() {
    return numPassed;
  }

  public int getNumFailed() {
    return numFailed;
  }

  /**
   * Derived from the three counters rather than stored.
   */
  public int getNumSkipped() {
    return total - numPassed - numFailed;
  }

  public void addUncheckedError() {
    numUncheckedErrors++;
  }

  public int getNumUncheckedErrors() {
    return numUncheckedErrors;
  }

  public int getSubTotal() {
    return subTotal;
  }

  public int getSubPassed() {
    return subPassed;
  }

  public int getSubFailed() {
    return subFailed;
  }

  public int getSubUncheckedErrors() {
    return subUncheckedErrors;
  }

  public String getISOJobStartTime() {
    return NwDateUtils.toISODateTime(jobStartTime);
  }

  public String getISOJobEndTime() {
    return NwDateUtils.toISODateTime(jobEndTime);
  }

  public String getISOTestStartTime() {
    return NwDateUtils.toISODateTime(testStartTime);
  }

  public String getISOTestEndTime() {
    return NwDateUtils.toISODateTime(testEndTime);
  }

  /**
   * Milliseconds between start and stop. Duration.between throws NullPointerException if either
   * timer was never set.
   */
  public long getJobDuration() {
    return Duration.between(jobStartTime, jobEndTime).toMillis();
  }

  public long getTestDuration() {
    return Duration.between(testStartTime, testEndTime).toMillis();
  }
}
