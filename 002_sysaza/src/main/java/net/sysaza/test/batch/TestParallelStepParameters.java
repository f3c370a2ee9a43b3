/*
 * Settings for one scripted test step, read by TestParallelBatchStep: whether execute and
 * adoptOrphan should block, an exception message to throw, a sleep time, the status to report at
 * the end and the status to apply on adoption. Setters return this so values chain after the named
 * constructor.
 */
package net.sysaza.test.batch;

import net.sysaza.batch.BatchJobStatus;
import net.sysaza.batch.BatchStepParameters;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@NwDataEnabled
public class TestParallelStepParameters implements BatchStepParameters {

  /**
   * Marked required; only the no-arg constructor can leave it null.
   */
  @NwDataField(key = "TestBatchJobName", required = true)
  private String name;

  @NwDataField(key = "TestBatchJobWait")
  private boolean wait;

  @NwDataField(key = "TestBatchJobAdoptWait")
  private boolean adoptWait;

  /**
   * Null or empty means no exception; "null" means a NullPointerException, anything else a
   * TestBatchJobException.
   */
  @NwDataField(key = "TestBatchJobExceptionMessage")
  private String exceptionMessage;

  /**
   * Milliseconds passed to Thread.sleep; a negative value makes sleep throw
   * IllegalArgumentException.
   */
  @NwDataField(key = "TestBatchJobDelay")
  private int delay;

  @NwDataField(key = "TestBatchJobFinalStatus")
  private BatchJobStatus finalStatus;

  /**
   * Null leaves adoption to the base step's adoptOrphan.
   */
  @NwDataField(key = "TestBatchJobAdoptionStatus")
  private BatchJobStatus adoptionStatus;

  public TestParallelStepParameters() {
  }

  public TestParallelStepParameters(@NonNull String name) {
    this.name = name;
    // Default outcome for a step built by name; the no-arg constructor leaves it null.
    this.finalStatus = BatchJobStatus.SUCCESS;
  }

  public @NonNull String getName() {
    return name;
  }

  public boolean isWait() {
    return wait;
  }

  public @NonNull TestParallelStepParameters setWait(boolean wait) {
    this.wait = wait;
    return this;
  }

  public boolean isAdoptWait() {
    return adoptWait;
  }

  public @NonNull TestParallelStepParameters setAdoptWait(boolean adoptWait) {
    this.adoptWait = adoptWait;
    return this;
  }

  public @Nullable String getExceptionMessage() {
    return exceptionMessage;
  }

  public TestParallelStepParameters setExceptionMessage(@Nullable String exceptionMessage) {
    this.exceptionMessage = exceptionMessage;
    return this;
  }

  public int getDelay() {
    return delay;
  }

  public @NonNull TestParallelStepParameters setDelay(int delay) {
    this.delay = delay;
    return this;
  }

  public @NonNull BatchJobStatus getFinalStatus() {
    return finalStatus;
  }

  public @NonNull TestParallelStepParameters setFinalStatus(@NonNull BatchJobStatus status) {
    this.finalStatus = status;
    return this;
  }

  public @Nullable BatchJobStatus getAdoptionStatus() {
    return adoptionStatus;
  }

  public @NonNull TestParallelStepParameters setAdoptionStatus(@Nullable BatchJobStatus adoptionStatus) {
    this.adoptionStatus = adoptionStatus;
    return this;
  }

  @Override
  public String toString() {
    return ToStringBuilder.reflectionToString(this, ToStringStyle.JSON_STYLE);
  }
}
