/*
 * Its one method queues a training job for a named model definition, with a rebuild flag, a list
 * of dependency job ids and submission params, and returns a non-null string.
 */
package net.sysaza.ml.batch;

import java.util.List;

import net.sysaza.composer.JCJobSubmissionParams;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Queues model training batch jobs.
 */
public interface TrainModelBatchService {

    @NonNull String queueTrainModelBatchJob(@NonNull NwContext nwCtx, String modelDefName, boolean rebuildModel,
        List<String> dependencyJobIds, JCJobSubmissionParams jobSubmissionParams) throws NwException;
}
