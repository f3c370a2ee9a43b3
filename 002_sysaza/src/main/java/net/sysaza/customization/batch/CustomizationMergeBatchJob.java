/*
 * Runs a customization merge as a serial batch job through a merge driver, which is built from
 * either a stored merge id or an inline merger object. While the job runs, it registers itself on
 * the NwContext, so the static helpers can set progress and summary text and check for
 * cancellation. Those helpers are reached through code that holds only the context. The job's
 * status becomes SUCCESS or FAILED, and the driver's results are saved in either case.
 */
package net.sysaza.customization.batch;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobStatus;
import net.sysaza.batch.SerialBatchJob;
import net.sysaza.customization.exceptions.NwSysCustomizationException;
import net.sysaza.customization.mergeutility.CustomizationMergeDriver;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

public class CustomizationMergeBatchJob extends SerialBatchJob {
    /**
     * Made from the class's canonical name with a leading underscore, and execute and every static
     * helper use this same key.
     */
    private static final String CTX_KEY = "_" + CustomizationMergeBatchJob.class.getCanonicalName();
    /**
     * Stays null until execute runs, which is why the notification methods return empty strings
     * before then.
     */
    private CustomizationMergeDriver mergeDriver;

    CustomizationMergeBatchJob(@NonNull BatchJobContext jobContext) {
        super(jobContext);
    }

    @Override
    public void execute(@NonNull NwContext nwCtx) throws NwException {
        BatchJobContext jobContext = getJobContext();

        CustomizationMergeBatchJobParameters params = jobContext.getParameters();
        if (params == null) {
            throw new NwSysCustomizationException(NwSysCustomizationException.ErrorCode.NO_VALID_PARAMETERS);
        }

        // The inline object is used only when the id is empty or null. When both are set, the id
        // is used, and when neither is set, the driver gets the null or empty id.
        if (StringUtils.isEmpty(params.getId()) && params.getMergerObject() != null) {
            mergeDriver = new CustomizationMergeDriver(nwCtx, params.getMergerObject());
        } else {
            mergeDriver = new CustomizationMergeDriver(nwCtx, params.getId());
        }
        nwCtx.setProperty(CTX_KEY, this);
        CustomizationMergeBatchJobResults results = new CustomizationMergeBatchJobResults();
        try {
            mergeDriver.executeMerge();
            jobContext.setStatus(BatchJobStatus.SUCCESS);
        } catch (NwException e) {
            jobContext.setStatus(BatchJobStatus.FAILED);
        } finally {
            results.setResults(mergeDriver.getResults());
            jobContext.setJobResults(results);
        }
    }

    @Override
    public @NonNull String getNotificationMessage(NwContext nwContext) {
        return mergeDriver == null ? "" : mergeDriver.getName();
    }

    @Override
    public @NonNull String getNotificationDetails(@NonNull NwContext nwContext) {
        return mergeDriver == null ? "" : mergeDriver.getNotifyMsg();
    }

    /**
     * Finds the job that execute registered on this context, and when no job is registered, the
     * text is dropped.
     */
    static void updateProgress(@NonNull NwContext ctx, @NonNull String text) {
        CustomizationMergeBatchJob job = ctx.getProperty(CustomizationMergeBatchJob.class, CTX_KEY);
        if (job != null) {
            BatchJobContext jobContext = job.getJobContext();
            jobContext.setProgress(text);
        }
    }

    /**
     * Sets the job's summary; does nothing when no job is registered.
     */
    static void updateSummary(@NonNull NwContext ctx, @NonNull String text) {
        CustomizationMergeBatchJob job = ctx.getProperty(CustomizationMergeBatchJob.class, CTX_KEY);
        if (job != null) {
            BatchJobContext jobContext = job.getJobContext();
            jobContext.setSummary(text);
            CustomizationMergeBatchJobParameters params = jobContext.getParameters();
            if (params != null) {
                params.setSummary(text);
            }
        }
    }

    static boolean checkTermination(@NonNull NwContext ctx) {
        boolean result = false;
        CustomizationMergeBatchJob job = ctx.getProperty(CustomizationMergeBatchJob.class, CTX_KEY);
        if (job != null) {
            // When checkJobContext returns false, this counts as termination, so the method
            // returns true. When no job is registered, the result stays false.
            result = !job.checkJobContext();
        }
        return result;
    }
}
