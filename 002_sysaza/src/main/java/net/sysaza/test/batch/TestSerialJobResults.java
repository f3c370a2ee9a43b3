/*
 * Result of the serial test job, holding a result string and optionally the logger context level
 * seen when the job finished, under the ResultString and LogLevel keys. The one-argument
 * constructor leaves the level null, and toString prints both fields reflectively in JSON style.
 */
package net.sysaza.test.batch;

import net.sysaza.batch.BatchJobResults;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@NwDataEnabled
public class TestSerialJobResults implements BatchJobResults {

  @NwDataField(key = "ResultString")
  private String resultString;

  @NwDataField(key = "LogLevel")
  private String logLevel;

  public TestSerialJobResults() {
  }

  public TestSerialJobResults(String results) {
    this(results, null);
  }

  public TestSerialJobResults(String results, String logLevel) {
    this.resultString = results;
    this.logLevel = logLevel;
  }

  public String getResultString() {
    return resultString;
  }

  public String getLogLevel() {
    return logLevel;
  }

  @Override
  public String toString() {
    return ToStringBuilder.reflectionToString(this, ToStringStyle.JSON_STYLE);
  }
}
