/*
 * Runs one cube rebuild as a serial batch job. The parameters supply a cube load action. The
 * action's fields and the cube's current activation status are merged into one record, and that
 * record is passed to the cube load logic block. The result of the run is written to the shared
 * job context. When the run throws, the activation status is set to corrupt and saved on a
 * separate uncached connection. The notification message is the parameter summary followed by the
 * job's zone.
 */
package net.sysaza.cubes.cuberebuild.batch;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobStatus;
import net.sysaza.batch.SerialBatchJob;
import net.sysaza.cubes.model.CubeActivationStatus;
import net.sysaza.cubes.model.CubeLoadAction;
import net.sysaza.cubes.model.lookups.CubeStatus;
import net.sysaza.cubes.system.CubeLoadLb;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockInputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class CubeRebuildBatchJob extends SerialBatchJob {
    private final CubeRebuildBatchJobParameters params;

    CubeRebuildBatchJob(@NonNull BatchJobContext inJobContext) {
        super(inJobContext);
        // The context's parameters are read once, here, as cube rebuild parameters, and both
        // execute and getNotificationMessage use them.
        params = inJobContext.getParameters();
    }

    @Override
    public void execute(@NonNull NwContext nwCtx) throws NwException {
        CubeLoadAction loadAction = params.getLoadAction();

        // The status is loaded before the try block, so an exception here goes straight to the
        // caller and no job status is set by this method.
        CubeActivationStatus newStatus = CubeActivationStatus.load(nwCtx, loadAction.getName());
        Document cubeLoadDoc = NwDataUtils.objectToDocument(loadAction);
        // Where both objects have the same key, putAll keeps the status value and replaces the
        // load action's value.
        cubeLoadDoc.putAll(NwDataUtils.objectToDocument(newStatus));

        BatchJobContext jobContext = getJobContext();

        try {
            LogicBlockInput input = new LogicBlockInputDefault.Builder().setInputRecordData(cubeLoadDoc).build();

            LogicBlockBase logicBlock = new LogicBlockBase.LogicBlockBuilder(CubeLoadLb.class).setNwContext(nwCtx)
                    .build();
            logicBlock.execute(input);

            jobContext.setStatus(BatchJobStatus.SUCCESS);
            jobContext.setJobResults(new CubeRebuildBatchJobResults("Cube Rebuilt Successfully"));
        } catch (Exception e) {
            jobContext.setStatus(BatchJobStatus.FAILED);
            jobContext.addError(new CubeRebuildBatchJobError(e.getMessage()));
            jobContext.setJobResults(new CubeRebuildBatchJobResults("An error occurred while rebuilding this "
                    + "Cube. Please see Errors list and activate the cube manually."));
            newStatus.setStatus(CubeStatus.CORRUPT);
            // An uncached connection is used for the status save, committed, and closed by
            // try-with-resources.
            try (NwDbConnection coreConn = NwDbConnection.getUncachedConnection(nwCtx,
                    CubeActivationStatus.TABLE_TYPE)) {
                newStatus.saveAsSystem(nwCtx, coreConn);
                coreConn.commit();
            }
        }
    }

    @Override
    public @NonNull String getNotificationMessage(NwContext nwContext) {
        BatchJobContext batchJobContext = getJobContext();
        String msg = params.getSummary(nwContext);
        msg = msg + ", Zone: " + batchJobContext.getZone();
        return msg;
    }
}
