/*
 * Error attached to a step context when a test step fails or is interrupted, holding one message
 * under the ErrorString key and printing itself reflectively in JSON style.
 */
package net.sysaza.test.batch;

import net.sysaza.batch.BatchJobError;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@NwDataEnabled
public class TestParallelJobError implements BatchJobError {

  @NwDataField(key = "ErrorString")
  private String errorString;

  public TestParallelJobError() {
  }

  TestParallelJobError(String errorString) {
    this.errorString = errorString;
  }

  @Override
  public String toString() {
    return ToStringBuilder.reflectionToString(this, ToStringStyle.JSON_STYLE);
  }
}
