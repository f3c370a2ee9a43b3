/*
 * Submits customization merge jobs to the batch operator, and passes progress, summary and
 * cancellation calls on to the running merge job's static helpers. A job can be submitted in two
 * ways. One uses a stored merge id, and the job's summary comes from the CustomizationMergeName
 * field of that id's merge script. The other uses an inline merger object, whose name becomes the
 * summary, and this way can also list dependencies. Each submit returns the string the operator
 * gives back for the built context.
 */
package net.sysaza.customization.batch;

import java.util.Collection;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobType;
import net.sysaza.batch.BatchRuntime;
import net.sysaza.customization.mergeutility.CustomizationMergeBatchService;
import net.sysaza.customization.mergeutility.CustomizationMergeDriver;
import net.sysaza.customization.mergeutility.object.MergerObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.collections4.CollectionUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class CustomizationMergeBatchServiceImpl implements CustomizationMergeBatchService {
    @Override
    @NonNull
    public String submit(@NonNull NwContext nwCtx, @NonNull String id) throws NwException {
        CustomizationMergeBatchJobParameters params = new CustomizationMergeBatchJobParameters();
        params.setId(id);
        // The merge script is loaded here only to read its name for the job summary.
        Document mergeDef = CustomizationMergeDriver.getMergeScript(nwCtx, id);
        params.setSummary(mergeDef.getString("CustomizationMergeName"));
        BatchJobContext jobContext = new BatchJobContext.Builder(nwCtx, BatchJobType.V2_MERGE, params).build();
        return BatchRuntime.getServices().getOperator().submit(jobContext);
    }

    @Override
    @NonNull
    public String submit(
        @NonNull NwContext nwCtx,
        @NonNull MergerObject mergerObject,
        @Nullable Collection<String> dependencies) throws NwException {
        CustomizationMergeBatchJobParameters params = new CustomizationMergeBatchJobParameters();
        params.setMergerObject(mergerObject);
        params.setSummary(mergerObject.getName());
        BatchJobContext.Builder jobContextBuilder = new BatchJobContext.Builder(nwCtx, BatchJobType.V2_MERGE, params);
        // When the dependencies are null or empty, the builder is left without any dependencies
        // set.
        if (CollectionUtils.isNotEmpty(dependencies)) {
            jobContextBuilder.setDependencies(dependencies);
        }
        return BatchRuntime.getServices().getOperator().submit(jobContextBuilder.build());
    }

    @Override
    public void doUpdateProgress(@NonNull NwContext nwCtx, @NonNull String progress) {
        // Does nothing unless a merge job has registered itself on this same context.
        CustomizationMergeBatchJob.updateProgress(nwCtx, progress);
    }

    @Override
    public void doUpdateSummary(@NonNull NwContext nwCtx, @NonNull String summary) {
        CustomizationMergeBatchJob.updateSummary(nwCtx, summary);
    }

    @Override
    public boolean doCheckForCanceled(@NonNull NwContext nwCtx) {
        // Returns true only when a registered merge job reports that its context check failed.
        return CustomizationMergeBatchJob.checkTermination(nwCtx);
    }
}
