/*
 * Queues a model-training job. It wraps the model name and rebuild flag in parameters and builds a
 * V2_TRAIN_MODEL job context that also carries the dependency job ids and submission settings. It
 * then hands that context to the batch operator and returns whatever string the operator's submit
 * call returns; no training happens in this method.
 */
package net.sysaza.ml.batch;

import java.util.List;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobType;
import net.sysaza.batch.BatchRuntime;
import net.sysaza.composer.JCJobSubmissionParams;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

public class TrainModelBatchServiceImpl implements TrainModelBatchService {

    @Override
    public @NonNull String queueTrainModelBatchJob(
        @NonNull NwContext nwCtx,
        String modelDefName,
        boolean rebuildModel,
        List<String> dependencyJobIds,
        JCJobSubmissionParams jobSubmissionParams
    ) throws NwException {
        // Create a job with the provided parameters:
        TrainModelBatchJobParameters params = new TrainModelBatchJobParameters(modelDefName, rebuildModel);

        // Create the batch job context:
        BatchJobContext jobContext = new BatchJobContext.Builder(
            nwCtx,
            BatchJobType.V2_TRAIN_MODEL,
            params
        )
            .setDependencies(dependencyJobIds)
            .setJCJobSubmissionParams(jobSubmissionParams)
            .build();

        // Submit the job to the operator:
        return BatchRuntime.getServices()
            .getOperator()
            .submit(jobContext);
    }
}
