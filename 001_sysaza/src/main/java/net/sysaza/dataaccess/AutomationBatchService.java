package net.sysaza.dataaccess;

import java.util.Collection;

import net.sysaza.batch.BatchJobUtils;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Queues application test jobs, and reports the progress of the running test job kept on the
 * context.
 */
public interface AutomationBatchService {

    /**
     * The context property under which setService keeps the service of the running job.
     */
    String CONTEXT_KEY = AutomationBatchService.class.getName();

    static AutomationBatchService getService() {
        return BatchJobUtils.getService(AutomationBatchService.class);
    }

    /**
     * Sets the progress of the test job running in this context; nothing when none is.
     */
    static void updateBatchProgressFromContext(@NonNull NwContext nwCtx, @NonNull String progress) {
        AutomationBatchService service = nwCtx.getProperty(AutomationBatchService.class, CONTEXT_KEY);
        if (service != null) {
            service.updateProgress(progress);
        }
    }

    /**
     * True when the test job running in this context has been stopped; false when none is.
     */
    static boolean isBatchJobTerminated(@NonNull NwContext nwCtx) {
        AutomationBatchService service = nwCtx.getProperty(AutomationBatchService.class, CONTEXT_KEY);
        return service != null && !service.checkJobContext();
    }

    /**
     * Keeps this service on the context, for updateBatchProgressFromContext and
     * isBatchJobTerminated.
     */
    default void setService(@NonNull NwContext nwCtx) {
        nwCtx.setProperty(CONTEXT_KEY, this);
    }

    void queueAsyncAutomation(@NonNull NwContext nwCtx, Document payload, String type, String summary) throws NwException;

    void queueAsyncAllAutomation(@NonNull NwContext nwCtx, Document payload, String type, String summary) throws NwException;

    String queueAsyncPSRAutomation(@NonNull NwContext nwCtx, Document payload, String type, Collection<String> dependentJobs,
        boolean skipOnDependencyFailure, String psrStackRunName, String psrStackInstanceName) throws NwException;

    void queueAsyncCompareAutomation(@NonNull NwContext nwCtx, Document payload, String type, String summary) throws NwException;

    void updateProgress(@NonNull String progress);

    void updateError(@NonNull String error);

    boolean checkJobContext();

    void rerunFailedTests(NwContext nwContext, String nwId, Integer jobNumber, String batchType, String lifecycle) throws NwException;
}
