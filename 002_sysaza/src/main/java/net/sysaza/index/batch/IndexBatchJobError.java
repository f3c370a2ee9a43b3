/*
 * Error record for a failed indexing job, holding one exception message stored under the
 * ErrorMessage key.
 */
package net.sysaza.index.batch;

import net.sysaza.batch.BatchJobError;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

@NwDataEnabled
public class IndexBatchJobError implements BatchJobError {

  @NwDataField(key = "ErrorMessage")
  private String error;

  public IndexBatchJobError() {
  }

  public IndexBatchJobError(String error) {
    this.error = error;
  }
}
