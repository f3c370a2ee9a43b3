/*
 * Holds one error message for a cube data deletion job, stored under the key Error; the
 * no-argument constructor allows empty instances.
 */
package net.sysaza.cubes.cubedatadeletion.batch;

import net.sysaza.batch.BatchJobError;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

@NwDataEnabled
public class CubeDataDeletionBatchJobError implements BatchJobError
{
  @NwDataField(key = "Error")
  private String error;

  public CubeDataDeletionBatchJobError() {}

  public CubeDataDeletionBatchJobError(String error)
  {
    this.error = error;
  }
}
