/*
 * Carries the name of the cube whose data a deletion job clears, stored under the key Cube;
 * getSummary renders it as "Cube: " plus the name, so a null cube gives "Cube: null".
 */
package net.sysaza.cubes.cubedatadeletion.batch;

import net.sysaza.batch.SerialBatchJobParameters;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

@NwDataEnabled
public class CubeDataDeletionBatchJobParameters implements SerialBatchJobParameters
{
  @NwDataField(key = "Cube")
  private String cube;
  
  public CubeDataDeletionBatchJobParameters() {}
  
  public CubeDataDeletionBatchJobParameters(String cube)
  {
    this.cube = cube;
  }
  
  public String getSummary(NwContext nwCtx)
  {
    return "Cube: " + cube;
  }
  
  public String getCube()
  {
    return cube;
  }
}
