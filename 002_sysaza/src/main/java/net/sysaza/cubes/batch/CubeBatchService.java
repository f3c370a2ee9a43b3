/*
 * Queues cube load, data-deletion and rebuild jobs, each returning a non-null job id. The
 * implementation is found through BatchJobUtils by this interface.
 */
package net.sysaza.cubes.batch;

import net.sysaza.batch.BatchJobUtils;
import net.sysaza.cubes.model.CubeLoadAction;
import net.sysaza.cubes.model.lookups.CubeLoaderActionType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Queues the cube jobs; each call returns the submitted job's id.
 */
public interface CubeBatchService {

    /**
     * Asks BatchJobUtils on every call; the interface keeps no reference of its own.
     */
    static CubeBatchService getService() {
        return BatchJobUtils.getService(CubeBatchService.class);
    }

    @NonNull String queueCubeLoad(@NonNull NwContext nwCtx, String cube, CubeLoaderActionType loadType) throws NwException;

    @NonNull String queueCubeDataDeletion(@NonNull NwContext nwCtx, String cube) throws NwException;

    @NonNull String queueCubeRebuild(@NonNull NwContext nwCtx, CubeLoadAction loadAction, String dependentJobId) throws NwException;
}
