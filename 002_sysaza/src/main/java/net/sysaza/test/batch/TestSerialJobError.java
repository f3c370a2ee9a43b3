/*
 * Holds an integer code and a message as a BatchJobError, stored under the ErrorCode and
 * ErrorString keys. Only code in the same package can set both through the two-argument
 * constructor.
 */
package net.sysaza.test.batch;

import net.sysaza.batch.BatchJobError;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Error of the serial test job: a code and its message.
 */
@NwDataEnabled
public class TestSerialJobError implements BatchJobError {

  @NwDataField(key = "ErrorCode")
  private int code;

  @NwDataField(key = "ErrorString")
  private String message;

  /**
   * With this no-argument constructor the code starts at 0 and the message at null.
   */
  public TestSerialJobError() {
  }

  TestSerialJobError(int code, String message) {
    this.code = code;
    this.message = message;
  }

  @Override
  public String toString() {
    // Prints every field by reflection as JSON-style text, for example {"code":1,"message":"x"}.
    return ToStringBuilder.reflectionToString(this, ToStringStyle.JSON_STYLE);
  }
}
