/*
 * Registers cube data deletion with the batch framework. It claims only the V2_CUBE_DATA_DELETION
 * type and names the parameter, result and error classes used for that job's data. For each job
 * context it receives, it builds a CubeDataDeletionBatchJob, creating a new job object on every
 * call.
 */
package net.sysaza.cubes.cubedatadeletion.batch;

import java.util.EnumSet;
import java.util.Set;

import net.sysaza.batch.BatchJob;
import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobError;
import net.sysaza.batch.BatchJobFactory;
import net.sysaza.batch.BatchJobParameters;
import net.sysaza.batch.BatchJobResults;
import net.sysaza.batch.BatchJobType;

import org.checkerframework.checker.nullness.qual.NonNull;

public class CubeDataDeletionBatchJobFactory implements BatchJobFactory
{
  public Set<BatchJobType> getTypes()
  {
    return EnumSet.of(BatchJobType.V2_CUBE_DATA_DELETION);
  }
  
  @Override
  public @NonNull Class<? extends BatchJobParameters> getParametersClass()
  {
    return CubeDataDeletionBatchJobParameters.class;
  }
  
  public Class<? extends BatchJobResults> getResultsClass()
  {
    return CubeDataDeletionBatchJobResults.class;
  }
  
  public Class<? extends BatchJobError> getErrorClass()
  {
    return CubeDataDeletionBatchJobError.class;
  }
  
  public @NonNull BatchJob getJobInstance(@NonNull BatchJobContext jobContext)
  {
    return new CubeDataDeletionBatchJob(jobContext);
  }
}
