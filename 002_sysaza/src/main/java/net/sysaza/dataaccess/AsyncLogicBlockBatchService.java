package net.sysaza.dataaccess;

import java.util.Collection;
import java.util.List;

import net.sysaza.composer.JCJobSubmissionParams;
import net.sysaza.logicblocks.datatransform.DataTransform;
import net.sysaza.logicblocks.datatransform.DataTransformExecution;
import net.sysaza.logicblocks.datatransform.DataTransformExecutionDetail;
import net.sysaza.logicblocks.datatransform.DataTransformExecutionDetailMessage;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockServiceOptions;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Queues logic blocks and data transforms as asynchronous jobs; inside such a job, the logic
 * block reaches the job through the service set on its context under {@link #CTX_KEY}.
 */
public interface AsyncLogicBlockBatchService {

    String CTX_KEY = "_net.sysaza.dataaccess.AsyncLogicBlockBatchService";

    /**
     * What a data transform run hands to the queue: the transform, its execution detail and
     * header, and the logic block's input and options.
     */
    record DataTransformInputAndOptions(DataTransform dataTransform, DataTransformExecutionDetail detail,
        LogicBlockInput input, LogicBlockServiceOptions options, DataTransformExecution header) {
    }

    default void setService(NwContext nwCtx) {
        nwCtx.setProperty(CTX_KEY, this);
    }

    String queueAsyncLogicBlock(NwContext nwCtx, LogicBlockServiceOptions options, LogicBlockInput input,
        Collection<String> dependencyJobIds, JCJobSubmissionParams jobSubmissionParams, String sequentialExecutionKey,
        boolean submitImmediate) throws NwException;

    String queueDataTransform(NwContext nwCtx, DataTransformInputAndOptions dataTransformInputAndOptions,
        Collection<String> dependencyJobIds, NwContext nwLaunchCtx) throws NwException;

    void updateProgress(String progress);

    void updateSummary(String summary);

    void updateError(String error, List<Document> data, String type);

    boolean checkJobContext();

    void updateResultPayload(Document payload);

    void updateResultCommitted(boolean committed);

    void updateResultBackgroundTable(String backgroundTable);

    void updateResultExecutionDetail(String executionDetail);

    int updateResultAddTransformMessage(DataTransformExecutionDetailMessage message);

    String getDataTransform();

    boolean isDraft();

    String getLaunchTenant();

    String getLaunchZone();

    int getAdoptionCount();
}
