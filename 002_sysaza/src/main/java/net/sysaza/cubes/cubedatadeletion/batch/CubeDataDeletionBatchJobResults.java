/*
 * Holds the single result message of a cube data deletion job, stored under the key Results, with
 * a no-argument constructor for empty instances.
 */
package net.sysaza.cubes.cubedatadeletion.batch;

import net.sysaza.batch.BatchJobResults;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

@NwDataEnabled
public class CubeDataDeletionBatchJobResults implements BatchJobResults
{
  @NwDataField(key = "Results")
  private String results;

  public CubeDataDeletionBatchJobResults() {}

  public CubeDataDeletionBatchJobResults(String results)
  {
    this.results = results;
  }
}
