/*
 * Queues a template instantiation: it wraps the app name and template id in fresh parameters, then
 * builds a V2_TEMPLATE_INSTANTIATION job context carrying the caller's dependency job ids and
 * submission parameters. It submits that context to the batch operator and returns the string that
 * submit gives back.
 */
package net.sysaza.templates.batch;

import java.util.List;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobType;
import net.sysaza.batch.BatchRuntime;
import net.sysaza.composer.JCJobSubmissionParams;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.templates.InstantiateTemplateBatchService;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

public class InstantiateTemplateBatchServiceImpl implements InstantiateTemplateBatchService {
    @Override
    public @NonNull String queueInstantiateTemplateBatchJob(
            @NonNull NwContext nwCtx, String appName, String templateNwId,
            List<String> dependencyJobIds, JCJobSubmissionParams jobSubmissionParams
    ) throws NwException {
        InstantiateTemplateBatchJobParameters params = new InstantiateTemplateBatchJobParameters(templateNwId, appName);

        BatchJobContext jobContext = new BatchJobContext.Builder(nwCtx, BatchJobType.V2_TEMPLATE_INSTANTIATION, params)
                .setDependencies(dependencyJobIds)
                .setJCJobSubmissionParams(jobSubmissionParams)
                .build();

        // The job type chosen here is the one InstantiateTemplateBatchJobFactory declares, which
        // ties this context to InstantiateTemplateBatchJob.
        return BatchRuntime.getServices()
                .getOperator()
                .submit(jobContext);
    }
}
