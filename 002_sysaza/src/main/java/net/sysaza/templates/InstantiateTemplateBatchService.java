/*
 * Declares the single operation template instantiation offers: queuing an instantiation of an
 * application's template as a batch job, optionally after other jobs.
 */
package net.sysaza.templates;

import java.util.List;

import net.sysaza.composer.JCJobSubmissionParams;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Queues template instantiations as batch jobs.
 */
public interface InstantiateTemplateBatchService {

    /**
     * Only the context and the returned String are marked non-null; the other arguments carry no
     * nullness mark.
     */
    @NonNull String queueInstantiateTemplateBatchJob(@NonNull NwContext nwCtx, String appName, String templateNwId,
        List<String> dependencyJobIds, JCJobSubmissionParams jobSubmissionParams) throws NwException;
}
