/*
 * Declares the batch service for customization merges. A merge is submitted either by an id or as
 * an inline MergerObject with optional dependencies, and a running merge reports its progress and
 * summary and checks for cancellation through the context it runs in.
 */
package net.sysaza.customization.mergeutility;

import java.util.Collection;

import net.sysaza.customization.mergeutility.object.MergerObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Submits customization merges as batch jobs and reports on the merge running in a context.
 */
public interface CustomizationMergeBatchService {

    @NonNull String submit(@NonNull NwContext nwCtx, @NonNull String id) throws NwException;

    /**
     * The dependencies may be null.
     */
    @NonNull String submit(@NonNull NwContext nwCtx, @NonNull MergerObject mergerObject,
        @Nullable Collection<String> dependencies) throws NwException;

    void doUpdateProgress(@NonNull NwContext nwCtx, @NonNull String progress);

    void doUpdateSummary(@NonNull NwContext nwCtx, @NonNull String summary);

    boolean doCheckForCanceled(@NonNull NwContext nwCtx);
}
