/*
 * Settings for the serial test job: iteration count, per-iteration sleep, the running index, the
 * closing status, a result string and an adoption status, while the wait flag, exception message
 * and orphan timeout are held by TestJobParameters. Setters return this so values chain, and the
 * overrides only narrow the return type.
 */
package net.sysaza.test.batch;

import net.sysaza.batch.BatchJobStatus;
import net.sysaza.batch.SerialBatchJobParameters;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@NwDataEnabled
public class TestSerialJobParameters extends TestJobParameters implements SerialBatchJobParameters {

  /**
   * Loop target; the job completes only when the index equals it.
   */
  @NwDataField(key = "TestBatchJobIterations")
  private int iterations;

  /**
   * Milliseconds slept per iteration.
   */
  @NwDataField(key = "TestBatchJobDelay")
  private int delay;

  /**
   * Starting point of the job's loop, rewritten after each iteration, so a stored copy records how
   * far the job got.
   */
  @NwDataField(key = "TestBatchJobIndex")
  private int index;

  @NwDataField(key = "TestBatchJobFinalStatus")
  private BatchJobStatus finalStatus;

  /**
   * Copied into TestSerialJobResults when all iterations finish.
   */
  @NwDataField(key = "TestBatchJobResultString")
  private String resultString;

  /**
   * Null leaves adoption to the base job's adoptOrphan.
   */
  @NwDataField(key = "TestBatchJobAdoptionStatus")
  private BatchJobStatus adoptionStatus;

  public TestSerialJobParameters() {
  }

  public TestSerialJobParameters(@NonNull String name) {
    super(name);
    // Default closing status for a job built by name; the no-arg constructor leaves it null.
    this.finalStatus = BatchJobStatus.SUCCESS;
  }

  @Override
  public @NonNull TestSerialJobParameters setWeight(int weight) {
    super.setWeight(weight);
    return this;
  }

  @Override
  public @NonNull TestSerialJobParameters setWait(boolean wait) {
    super.setWait(wait);
    return this;
  }

  @Override
  public @NonNull TestSerialJobParameters setExceptionMessage(String exceptionMessage) {
    super.setExceptionMessage(exceptionMessage);
    return this;
  }

  public int getIterations() {
    return iterations;
  }

  public @NonNull TestSerialJobParameters setIterations(int iterations) {
    this.iterations = iterations;
    return this;
  }

  public int getDelay() {
    return delay;
  }

  public @NonNull TestSerialJobParameters setDelay(int delay) {
    this.delay = delay;
    return this;
  }

  public int getIndex() {
    return index;
  }

  public @NonNull TestSerialJobParameters setIndex(int index) {
    this.index = index;
    return this;
  }

  @Override
  public TestSerialJobParameters setOrphanTimeout(Integer orphanTimeout) {
    super.setOrphanTimeout(orphanTimeout);
    return this;
  }

  public @NonNull BatchJobStatus getFinalStatus() {
    return finalStatus;
  }

  public @NonNull TestSerialJobParameters setFinalStatus(@NonNull BatchJobStatus status) {
    this.finalStatus = status;
    return this;
  }

  public @Nullable String getResultString() {
    return resultString;
  }

  public TestSerialJobParameters setResultString(@Nullable String resultString) {
    this.resultString = resultString;
    return this;
  }

  public @Nullable BatchJobStatus getAdoptionStatus() {
    return adoptionStatus;
  }

  public @NonNull TestSerialJobParameters setAdoptionStatus(@Nullable BatchJobStatus adoptionStatus) {
    this.adoptionStatus = adoptionStatus;
    return this;
  }

  @Override
  public String toString() {
    return ToStringBuilder.reflectionToString(this, ToStringStyle.JSON_STYLE);
  }
}
