package net.sysaza.generationhandler;

import java.util.Collection;

import net.sysaza.batch.BatchJobUtils;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Queues application and logic block generation jobs, and reports the progress of the running
 * generation job kept on the context.
 */
public interface GenerationBatchService {

    /**
     * The context property under which setService keeps the service of the running job.
     */
    String CONTEXT_KEY = GenerationBatchService.class.getName();

    static GenerationBatchService getService() {
        return BatchJobUtils.getService(GenerationBatchService.class);
    }

    /**
     * Sets the progress of the generation job running in this context; nothing when none is.
     */
    static void updateBatchProgressFromContext(@NonNull NwContext nwCtx, @NonNull String progress) {
        GenerationBatchService service = nwCtx.getProperty(GenerationBatchService.class, CONTEXT_KEY);
        if (service != null) {
            service.updateBatchProgress(progress);
        }
    }

    /**
     * Keeps this service on the context, for updateBatchProgressFromContext.
     */
    default void setService(@NonNull NwContext nwCtx) {
        nwCtx.setProperty(CONTEXT_KEY, this);
    }

    void updateBatchProgress(@NonNull String progress);

    String queueApplicationGenerationAllBatchJob(@NonNull NwContext ctx, String lifecycle,
        Collection<String> dependencies, boolean aotMode, String from, Collection<String> nwIds) throws NwException;

    String queueLogicBlockGenerationAllBatchJob(@NonNull NwContext ctx, String lifecycle,
        Collection<String> dependencies, String from, Collection<String> nwIds) throws NwException;

    @NonNull String queueApplicationGenerationBatchJob(@NonNull NwContext ctx, @NonNull String id, boolean aotMode)
        throws NwException;

    @NonNull String queueLogicBlockGenerationBatchJob(@NonNull NwContext ctx, @NonNull String id) throws NwException;
}
