package net.sysaza.migration;

import java.util.Collection;

import net.sysaza.composer.JCJobSubmissionParams;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Queues migrations as batch jobs; the migration running in a context reports its progress and
 * results through the service set on that context.
 */
public interface MigrationBatchService {

    String CTX_KEY = "_" + MigrationBatchService.class.getCanonicalName();

    @NonNull String queueMigrationBatchJob(@NonNull NwContext ctx, @NonNull String migrationId, boolean fetchNeeded,
        Collection<String> dependencies, @Nullable JCJobSubmissionParams jobSubmissionParams) throws NwException;

    void updateBatchProgress(@NonNull String progress);

    void updateBatchResults(@NonNull NwContext nwCtx, @NonNull String jobName, @NonNull Document results);

    /**
     * Makes this service the one the context's migration reports to.
     */
    default void setService(NwContext nwCtx) {
        nwCtx.setProperty(CTX_KEY, this);
    }

    /**
     * The service set on the context; null when the migration runs outside a job.
     */
    static MigrationBatchService getService(NwContext nwCtx) {
        return nwCtx.getProperty(MigrationBatchService.class, CTX_KEY);
    }
}
