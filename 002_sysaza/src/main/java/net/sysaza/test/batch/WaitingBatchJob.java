/*
 * Lets a test release a job blocked in execute by clearing its wait flag.
 */
package net.sysaza.test.batch;

public interface WaitingBatchJob {

  void setWait(boolean wait);
}
