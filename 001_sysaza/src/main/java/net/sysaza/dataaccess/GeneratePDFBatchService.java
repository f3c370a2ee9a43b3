package net.sysaza.dataaccess;

import net.sysaza.batch.BatchJobUtils;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Queues PDF generation jobs, and reports the progress of the running generation job kept on the
 * context.
 */
public interface GeneratePDFBatchService {

    /**
     * The context property under which setService keeps the service of the running job.
     */
    String CONTEXT_KEY = GeneratePDFBatchService.class.getName();

    static GeneratePDFBatchService getService() {
        return BatchJobUtils.getService(GeneratePDFBatchService.class);
    }

    /**
     * Sets the progress of the PDF job running in this context; nothing when none is.
     */
    static void updateBatchProgressFromContext(@NonNull NwContext nwCtx, @NonNull String progress) {
        GeneratePDFBatchService service = nwCtx.getProperty(GeneratePDFBatchService.class, CONTEXT_KEY);
        if (service != null) {
            service.updateProgress(progress);
        }
    }

    /**
     * True when the PDF job running in this context has been stopped; false when none is.
     */
    static boolean isBatchJobTerminated(@NonNull NwContext nwCtx) {
        GeneratePDFBatchService service = nwCtx.getProperty(GeneratePDFBatchService.class, CONTEXT_KEY);
        return service != null && !service.checkJobContext();
    }

    /**
     * Keeps this service on the context, for updateBatchProgressFromContext and
     * isBatchJobTerminated.
     */
    default void setService(@NonNull NwContext nwCtx) {
        nwCtx.setProperty(CONTEXT_KEY, this);
    }

    void queueGenPDF(@NonNull NwContext nwCtx, Document payload, String summary) throws NwException;

    void updateProgress(@NonNull String progress);

    void updateError(@NonNull String error);

    boolean checkJobContext();
}
