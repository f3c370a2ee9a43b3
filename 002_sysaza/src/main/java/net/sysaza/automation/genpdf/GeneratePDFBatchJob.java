/*
 * Runs PDF generation as a serial batch job. execute attaches a results object, checks the
 * parameters, hands their genPDFData to a GeneratedContentProcessor and records SUCCESS or FAILED.
 * The finally block fills the results from the processor, or with a localized no-results
 * placeholder, so the context always holds results. The notification methods read the name and
 * summary back from those results. Both getMessage overloads load text from the generatepdfmessage
 * bundle in the caller's locale.
 */
package net.sysaza.automation.genpdf;

import java.util.Objects;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobStatus;
import net.sysaza.batch.SerialBatchJob;
import net.sysaza.generatepdf.GeneratedContentProcessor;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwMessageUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwExceptionUtils;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class GeneratePDFBatchJob extends SerialBatchJob {

    GeneratePDFBatchJob(@NonNull BatchJobContext jobContext) {
        super(jobContext);
    }

    @Override
    public void execute(@NonNull NwContext nwUserContext) throws NwException {
        BatchJobContext jobContext = getJobContext();
        GeneratePDFBatchJobResults results = new GeneratePDFBatchJobResults();
        // Attached before any work, so a results object is on the context even if a later step
        // throws.
        jobContext.setJobResults(results);

        GeneratePDFBatchJobParameter params = jobContext.getParameters();
        GeneratePDFBatchServiceImpl service = new GeneratePDFBatchServiceImpl();
        service.setJob(this);
        service.setService(nwUserContext);
        GeneratedContentProcessor gcp = null;

        try {
            // A null parameter object throws NullPointerException carrying the localized NON_NULL
            // text. That exception is not caught below, though finally still runs.
            Objects.requireNonNull(params, getMessage(nwUserContext, "NON_NULL"));
            gcp = new GeneratedContentProcessor(nwUserContext, params.getGenPDFData(), -1);
            gcp.processGenerateRequest();
            jobContext.setStatus(BatchJobStatus.SUCCESS);

        } catch (NwException ex) {
            jobContext.setStatus(BatchJobStatus.FAILED);
            // The three addons fill GEN_PDF_BATCH_ERROR in order: the job summary, the exception
            // text in the user's locale, and the formatted stack trace.
            String errorString = getMessage(nwUserContext, "GEN_PDF_BATCH_ERROR", params.getSummary(nwUserContext),
                    ex.getTranslatedMessage(nwUserContext.getLocale()), NwExceptionUtils.prettyStackTrace(ex).toString());
            jobContext.addError(new GeneratePDFBatchJobError(errorString));
            NwServerLogger.error("PDF Generation Failed: " + ex, ex);
        } finally {
            // gcp is null only when the parameter check or the processor constructor failed, and
            // only then is the placeholder used; the job summary is copied only from real
            // processor results.
            if (gcp != null) {
                results.setGeneratedPDFInfo(gcp.getResults());
                jobContext.setSummary(results.getSummary());
            } else {
                results.setGeneratedPDFInfo(new Document().append("GenPDF", getMessage(nwUserContext, "NO_RESULTS")));
            }
            jobContext.setJobResults(results);
        }
    }

    @Override
    public @NonNull
    String getNotificationMessage(@NonNull NwContext nwContext) {
        GeneratePDFBatchJobResults jobResults = (GeneratePDFBatchJobResults) getJobContext().getJobResults();
        return jobResults == null ? "" : jobResults.getName();
    }

    @Override
    public @NonNull
    String getNotificationDetails(@NonNull NwContext nwContext) {
        GeneratePDFBatchJobResults jobResults = (GeneratePDFBatchJobResults) getJobContext().getJobResults();
        return jobResults == null ? "" : jobResults.getSummary();
    }

    private static String getMessage(NwContext nwContext, String key) {
        return NwMessageUtils.getLocalizedMessage(nwContext.getLocale(), "generatepdfmessage", key);
    }

    private static String getMessage(NwContext nwContext, String key, String... addons) {
        return NwMessageUtils.getLocalizedMessage(nwContext.getLocale(), "generatepdfmessage", key, addons);
    }
}
