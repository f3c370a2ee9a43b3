package net.sysaza.index.api;

import net.sysaza.context.NwBasicContext;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Queues the metadata index job.
 */
public interface IndexBatchService {

    /**
     * Indexes every metadata type of the catalog; returns the job id.
     */
    @NonNull String indexAll(NwBasicContext context, int depth) throws NwException;
}
