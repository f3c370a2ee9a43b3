/*
 * Connects the PDF batch service interface to the batch framework. queueGenPDF builds a parameter
 * object from the payload and summary, then submits a new V2_GENPDF job through BatchRuntime. The
 * other methods act on the job given to setJob.
 */
package net.sysaza.automation.genpdf;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobType;
import net.sysaza.batch.BatchRuntime;
import net.sysaza.dataaccess.GeneratePDFBatchService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class GeneratePDFBatchServiceImpl implements GeneratePDFBatchService {
    private GeneratePDFBatchJob job;

    public void setJob(GeneratePDFBatchJob job) {
        this.job = job;
    }

    @Override
    public void queueGenPDF(@NonNull NwContext nwCtx, Document payload, String summary) throws NwException {
        GeneratePDFBatchJobParameter params = new GeneratePDFBatchJobParameter();
        params.setSummary(summary);
        params.setGenPDFData(payload);

        BatchJobContext jobContext = new BatchJobContext.Builder(nwCtx, BatchJobType.V2_GENPDF, params).build();
        BatchRuntime.getServices().getOperator().submit(jobContext);
    }

    /**
     * setJob must have run first: progress text goes straight to that job's context, and
     * checkJobContext delegates to the same job.
     */
    @Override
    public void updateProgress(@NonNull String progress) {
        job.getJobContext().setProgress(progress);
    }

    @Override
    public void updateError(@NonNull String error) {
    }

    @Override
    public boolean checkJobContext() {
        return job.checkJobContext();
    }
}
