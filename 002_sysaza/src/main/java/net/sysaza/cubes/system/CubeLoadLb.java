package net.sysaza.cubes.system;

import net.sysaza.cubes.batch.CubeBatchService;
import net.sysaza.cubes.model.Cube;
import net.sysaza.cubes.model.CubeActivationStatus;
import net.sysaza.cubes.model.CubeLoadAction;
import net.sysaza.cubes.model.lookups.CubeStatus;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Starts a load of a cube: the input is a CubeLoadAction (Name, LoadType). The cube's activation
 * status becomes INIT, starting now, with the load type as its performed load action; it is
 * saved and committed before the load job is queued, since that job reads it. The output holds
 * the load job's id.
 */
public class CubeLoadLb extends LogicBlockBase {

    @Override
    public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {
        NwContext nwCtx = getNwContext();
        CubeLoadAction loadAction = NwDataUtils.documentToObject(CubeLoadAction.class, logicBlockInput.getInputRecordData());
        Cube cube = Cube.loadViaName(nwCtx, loadAction.getName());

        CubeActivationStatus status = cube.getActivationStatus();
        status.setStatus(CubeStatus.INIT);
        status.setInitStart(NwDateUtils.toISODateTimeNow());
        status.setPerformedLoadAction(loadAction.getLoadType());
        status.setFinishedLoadingData(false);
        try (NwDbConnection connection = NwDbConnection.getConnection(nwCtx, CubeActivationStatus.TABLE_TYPE)) {
            status.saveAsSystem(nwCtx, connection);
            connection.commit();
        }

        String jobId = CubeBatchService.getService().queueCubeLoad(nwCtx, loadAction.getName(), loadAction.getLoadType());
        return new LogicBlockOutputDefault.Builder()
            .setOutputRecordData(new Document("Cube", loadAction.getName()).append("JobId", jobId)).build();
    }
}
