package net.sysaza.dataaccess;

import java.util.Collection;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Queues the automated test jobs (logic block tests, their groups and report tests). A running job
 * puts its service on the context under CTX_KEY, so code deep in a test can report progress.
 */
public interface AutomatedTestBatchService {

    String CTX_KEY = "AutomatedTestBatchService";

    /**
     * A new instance of the named implementation.
     */
    static AutomatedTestBatchService getService(String className) {
        try {
            return Class.forName(className).asSubclass(AutomatedTestBatchService.class).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException ex) {
            throw new IllegalStateException("Cannot create the automated test batch service " + className, ex);
        }
    }

    /**
     * Reports progress to the service on the context; without one there is no job to stop, and
     * true is returned.
     */
    static boolean updateBatchProgressFromContext(NwContext nwCtx, String progress) {
        AutomatedTestBatchService service = nwCtx.getProperty(AutomatedTestBatchService.class, CTX_KEY);
        return service == null || service.updateBatchProgress(progress);
    }

    default void setService(NwContext nwCtx) {
        nwCtx.setProperty(CTX_KEY, this);
    }

    @NonNull String queueLogicBlockTestParallelBatchJob(@NonNull NwContext nwCtx, @NonNull Document testDefinition) throws NwException;

    @NonNull String queueLogicBlockTestBatchJob(@NonNull NwContext nwCtx, @NonNull Document testDefinition) throws NwException;

    @NonNull String initializeLogicBlockTestSequentialGroupBatchJob(@NonNull NwContext nwCtx, @NonNull Document groupTestHeaderRecord) throws NwException;

    @NonNull String queueLogicBlockTestSequentialGroupBatchJob(@NonNull NwContext nwCtx, @NonNull Document testDefinition, String groupSessionId,
        String groupHeaderId, Document groupHeaderRecord, String sequentialExecutionKey) throws NwException;

    @NonNull String queueLogicBlockTestSequentialGroupFinishBatchJob(@NonNull NwContext nwCtx, String groupSessionId, String groupHeaderId,
        Document groupHeaderRecord, int testCount, Collection<String> dependencies) throws NwException;

    @NonNull String queueReportTestBatchJob(@NonNull NwContext nwCtx, @NonNull Document testDefinition) throws NwException;

    @NonNull String queueReportTestBatchJobWithDependencies(@NonNull NwContext nwCtx, @NonNull Document testDefinition,
        Collection<String> dependencies) throws NwException;

    /**
     * Sets the running job's progress; false when the job was asked to stop.
     */
    boolean updateBatchProgress(@NonNull String progress);
}
