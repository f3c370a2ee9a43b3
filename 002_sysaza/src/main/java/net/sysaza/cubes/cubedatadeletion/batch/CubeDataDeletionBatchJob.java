package net.sysaza.cubes.cubedatadeletion.batch;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobStatus;
import net.sysaza.batch.SerialBatchJob;
import net.sysaza.cubes.model.Cube;
import net.sysaza.cubes.model.CubeActivationStatus;
import net.sysaza.cubes.model.lookups.CubeStatus;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.LogicBlockComprehensiveCacheClear;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementHighLevelBuilder;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

public class CubeDataDeletionBatchJob extends SerialBatchJob
{
  private final BatchJobContext jobContext;
  private final CubeDataDeletionBatchJobParameters params;
  
  /**
   * The cast holds only for contexts whose parameters are CubeDataDeletionBatchJobParameters, as
   * the V2_CUBE_DATA_DELETION factory produces.
   */
  CubeDataDeletionBatchJob(@NonNull BatchJobContext inJobContext)
  {
    super(inJobContext);
    jobContext = inJobContext;
    params = inJobContext.getParameters();
  }
  
  /**
   * Errors from the deletes or the NEW status save are recorded on the job and cube, not rethrown.
   * Errors from loading the cube, the CORRUPT save, the commits or the cache clear still
   * propagate.
   */
  public void execute(@NonNull NwContext nwUserCtx) throws NwException
  {
    // CubeDataDeletionBatchJob operations will be focused towards CoreDB Cube artifacts and TenantDB Decisional Data.
    try (NwDbConnection coreConn = NwDbConnection.getUncachedConnection(nwUserCtx, CubeActivationStatus.TABLE_TYPE);
         NwDbConnection tenantConn = NwDbConnection.getUncachedConnection(nwUserCtx, BdmType.TENANT);)
    {

      // Processing success/failure is communicated through the CubeActivationStatus Status.
      Cube cube = Cube.loadViaName(nwUserCtx, params.getCube());
      // The job is marked SUCCESS before the NEW status is saved. If that save throws, the catch
      // replaces it with FAILED and marks the cube CORRUPT.
      try
      {
        // 1. Delete Cube's Decisional Data in Tenant DB.
        deleteAllDecisionalDataForCube(nwUserCtx, tenantConn, cube);

        // 2. Update the Batch Job statuses.
        jobContext.setStatus(BatchJobStatus.SUCCESS);
        jobContext.setJobResults(new CubeDataDeletionBatchJobResults("All Decisional Data successfully deleted"));

        // 3. Change Cube Status to NEW.
        CubeActivationStatus status = cube.getActivationStatus();
        status.setStatus(CubeStatus.NEW);
        status.saveAsSystem(nwUserCtx, coreConn);
      }
      catch(NwException e)
      {
        jobContext.setStatus(BatchJobStatus.FAILED);
        // e.getMessage() may be null, so an error entry can carry no text.
        jobContext.addError(new CubeDataDeletionBatchJobError(e.getMessage()));
        jobContext.setJobResults(new CubeDataDeletionBatchJobResults("An error occurred while deleting Decisional Data for this Cube. Please see Errors list."));
        
        // Change Cube Status to CORRUPT.
        CubeActivationStatus status = cube.getActivationStatus();
        status.setStatus(CubeStatus.CORRUPT);
        status.saveAsSystem(nwUserCtx, coreConn);
      }
      // 4. Commit deletions and statuses
      tenantConn.commit();
      // Both commits run after either branch, so a CORRUPT status is persisted as well as a NEW
      // one. Tenant deletions are committed before the core status.
      coreConn.commit();
      
      // 5. Clear caches
      new LogicBlockComprehensiveCacheClear().execute(SystemLibraryMethod.MethodType.CACHE_CUBES, nwUserCtx, NwDataUtils.objectToDocument(cube));
    }
  }
  
  /**
   * Cube's may have associated Decisional Data (in their configured continuous and/or
   * transitional tables) found under the Tenant Database.
   * Fully delete all of a Cube's records in its continuous and
   * transitional tables.
   */
  private static void deleteAllDecisionalDataForCube(NwContext nwUserCtx, NwDbConnection tenantConn, Cube cube) throws NwException
  {
    // Always delete continuous table.
    new NwDbDeleteStatementHighLevelBuilder(nwUserCtx, cube.getContinuousTableName()).build().execute(tenantConn);
    
    // Delete transitional table, if configured.
    if (StringUtils.isNotEmpty(cube.getTransitionalTableName()))
    {
      new NwDbDeleteStatementHighLevelBuilder(nwUserCtx, cube.getTransitionalTableName()).build().execute(tenantConn);
    }
  }

  /**
   * Produces, e.g., "Cube Data Deletion for cube: Sales, Zone: " followed by the job context's
   * zone.
   */
  public @NonNull String getNotificationMessage(NwContext nwContext)
  {
    BatchJobContext batchJobContext = getJobContext();
    String          msg = "Cube Data Deletion for cube: " + params.getCube() + ", ";
    msg += ("Zone: " + batchJobContext.getZone());
    return msg;
  }
}
