/*
 * Exposes batch jobs to callers: queryJob looks up one job context in the shared batch repository,
 * and waitForJobs hands waiting to the shared operator, each converting BatchJobContext results
 * into BatchJobDetails.
 */
package net.sysaza.batch;

import java.util.Set;
import java.util.stream.Collectors;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

public class BatchJobServiceImpl
  implements BatchJobService
{
  public BatchJobDetails queryJob(@NonNull NwContext nwCtx, @NonNull String jobId) throws NwException
  {
    BatchJobContext jobContext = BatchRuntime.getServices().getRepository().query(nwCtx, jobId);
    // A job id the repository does not find yields null rather than an exception.
    return (jobContext == null) ? null : jobContext.toBatchJobDetails();
  }
  
  @Override
  public @NonNull Set<BatchJobDetails> waitForJobs(@NonNull NwContext nwCtx, @NonNull BatchJobWaitConfiguration waitConfiguration)
  {
    return BatchRuntime.getServices().getOperator().waitForJobs(nwCtx, waitConfiguration).stream().map(BatchJobContext::toBatchJobDetails).collect(Collectors.toSet());
  }
}
