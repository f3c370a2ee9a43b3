/*
 * Queues cube batch jobs. Each method wraps its arguments in a job-specific parameters object,
 * builds a BatchJobContext for the caller's context with the matching BatchJobType, and submits it
 * to the shared batch operator. It returns the id string the operator gives back. Only a rebuild
 * carries a dependency on an earlier job.
 */
package net.sysaza.cubes;

import java.util.List;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobType;
import net.sysaza.batch.BatchRuntime;
import net.sysaza.cubes.batch.CubeBatchService;
import net.sysaza.cubes.cubedatadeletion.batch.CubeDataDeletionBatchJobParameters;
import net.sysaza.cubes.cubeload.batch.CubeLoadBatchJobParameters;
import net.sysaza.cubes.cuberebuild.batch.CubeRebuildBatchJobParameters;
import net.sysaza.cubes.model.CubeLoadAction;
import net.sysaza.cubes.model.lookups.CubeLoaderActionType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

public class CubeBatchServiceImpl
  implements CubeBatchService
{
  public @NonNull String queueCubeLoad(@NonNull NwContext nwCtx, String cube, CubeLoaderActionType loadType) throws NwException 
  {
    CubeLoadBatchJobParameters params   = new CubeLoadBatchJobParameters(cube, loadType);
    BatchJobContext            jobCtx   = new BatchJobContext.Builder(nwCtx, BatchJobType.V2_CUBE_LOAD, params).build();
    return BatchRuntime.getServices().getOperator().submit(jobCtx);
  }
  
  public @NonNull String queueCubeDataDeletion(@NonNull NwContext nwCtx, String cube) throws NwException 
  {
    CubeDataDeletionBatchJobParameters params   = new CubeDataDeletionBatchJobParameters(cube);
    BatchJobContext            jobCtx   = new BatchJobContext.Builder(nwCtx, BatchJobType.V2_CUBE_DATA_DELETION, params).build();
    return BatchRuntime.getServices().getOperator().submit(jobCtx);
  }
  
  public @NonNull String queueCubeRebuild(@NonNull NwContext nwCtx, CubeLoadAction loadAction, String dependentJobId) throws NwException 
  {
    CubeRebuildBatchJobParameters params = new CubeRebuildBatchJobParameters(loadAction);
    // List.of throws NullPointerException for a null element, so a rebuild must name the job it
    // depends on; that id becomes its single dependency.
    BatchJobContext jobCtx = new BatchJobContext.Builder(nwCtx, BatchJobType.V2_CUBE_REBUILD, params)
        .setDependencies(List.of(dependentJobId)).build();
    return BatchRuntime.getServices().getOperator().submit(jobCtx);
  }
}
