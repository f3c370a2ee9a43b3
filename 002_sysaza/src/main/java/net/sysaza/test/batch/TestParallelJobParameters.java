/*
 * Parameters for a parallel test job that keep each step's settings in two forms: a typed list
 * used by code and a list of BSON Documents in the annotated field. preSerialization rebuilds the
 * Document list from the typed list and postDeserialization does the reverse, so the matching hook
 * must run before the other form is current; a null list on one side becomes null on the other.
 * The overridden setters only narrow their return type so calls chain, e.g. new
 * TestParallelJobParameters("j").setWeight(2).addStepParameters(a, b).
 */
package net.sysaza.test.batch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.sysaza.batch.BatchJobStatus;
import net.sysaza.batch.ParallelBatchJobParameters;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.data.NwDataPreSerialization;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public class TestParallelJobParameters extends TestJobParameters implements ParallelBatchJobParameters {

  @NwDataField(key = "TestBatchJobStepParameters")
  private List<Document> parametersList;

  /**
   * Typed step list, not annotated; the no-arg constructor leaves it null until
   * postDeserialization fills it.
   */
  private List<TestParallelStepParameters> stepParametersList;

  @NwDataField(key = "TestBatchJobFinishStatus")
  private BatchJobStatus finishStatus;

  public TestParallelJobParameters() {
  }

  @NwDataPreSerialization
  public void preSerialization() throws NwException {
    if (stepParametersList != null) {
      // A fresh list on each call, so repeated calls do not append duplicate documents.
      parametersList = new ArrayList<>();
      for (TestParallelStepParameters stepParameters : this.stepParametersList) {
        parametersList.add(NwDataUtils.objectToDocument(stepParameters));
      }
    } else {
      parametersList = null;
    }
  }

  @NwDataPostDeserialization
  public void postDeserialization() throws NwException {
    if (parametersList != null) {
      stepParametersList = new ArrayList<>();
      for (Document doc : parametersList) {
        stepParametersList.add(NwDataUtils.documentToObject(TestParallelStepParameters.class, doc));
      }
    } else {
      stepParametersList = null;
    }
  }


  public TestParallelJobParameters(@NonNull String name) {
    super(name);
    // Starts empty so addStepParameters can append without a null check.
    stepParametersList = new ArrayList<>();
  }

  @Override
  public @NonNull TestParallelJobParameters setWeight(int weight) {
    super.setWeight(weight);
    return this;
  }

  @Override
  public @NonNull TestParallelJobParameters setWait(boolean wait) {
    super.setWait(wait);
    return this;
  }

  @Override
  public @NonNull TestParallelJobParameters setExceptionMessage(String exceptionMessage) {
    super.setExceptionMessage(exceptionMessage);
    return this;
  }

  @Override
  public TestParallelJobParameters setOrphanTimeout(Integer orphanTimeout) {
    super.setOrphanTimeout(orphanTimeout);
    return this;
  }

  public @NonNull List<TestParallelStepParameters> getStepParametersList() {
    // Read-only view; callers add steps through addStepParameters.
    return Collections.unmodifiableList(stepParametersList);
  }

  public @NonNull TestParallelJobParameters addStepParameters(TestParallelStepParameters... stepParameters) {
    if (stepParameters != null) {
      // List.of rejects null elements, so a null entry among the arguments throws
      // NullPointerException; zero arguments add nothing.
      return addStepParameters(List.of(stepParameters));
    }
    return this;
  }

  public @NonNull TestParallelJobParameters addStepParameters(Collection<TestParallelStepParameters> stepParameters) {
    if (stepParameters != null) {
      // Appends in the given order and keeps duplicates.
      this.stepParametersList.addAll(stepParameters);
    }
    return this;
  }

  public BatchJobStatus getFinishStatus() {
    return finishStatus;
  }

  public @NonNull TestParallelJobParameters setFinishStatus(BatchJobStatus finishStatus) {
    this.finishStatus = finishStatus;
    return this;
  }

  @Override
  public String toString() {
    return ToStringBuilder.reflectionToString(this, ToStringStyle.JSON_STYLE);
  }
}
