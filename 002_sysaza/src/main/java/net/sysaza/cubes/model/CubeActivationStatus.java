package net.sysaza.cubes.model;

import net.sysaza.cubes.NwSysCubeException;
import net.sysaza.cubes.model.lookups.CubeLoaderActionType;
import net.sysaza.cubes.model.lookups.CubeStatus;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * The activation status of a cube (a CubeActivationStatus record found by its Cube name): its
 * status, when its current load started, which load it is, and whether and when it finished.
 */
@NwDataEnabled
public class CubeActivationStatus {

    public static final BdmType TABLE_TYPE = BdmType.TENANTCORE;
    public static final String TABLE = "CubeActivationStatus";

    @NwDataField(key = "nwId")
    private String nwId;

    @NwDataField(key = "Cube")
    private String cube;

    @NwDataField(key = "Status")
    private CubeStatus status;

    /** ISO date-time. */
    @NwDataField(key = "InitStart")
    private String initStart;

    @NwDataField(key = "PerformedLoadAction")
    private CubeLoaderActionType performedLoadAction;

    @NwDataField(key = "FinishedLoadingData")
    private boolean finishedLoadingData;

    /** ISO date-time. */
    @NwDataField(key = "FinishedLoadingDate")
    private String finishedLoadingDate;

    public CubeActivationStatus() {
    }

    /**
     * The activation status of the named cube; ACTIVATION_STATUS_NOT_FOUND when there is none.
     */
    public static CubeActivationStatus load(NwContext nwCtx, String cubeName) throws NwException {
        Document record = CubeRecords.findOne(nwCtx, TABLE, TABLE_TYPE, new Document("Cube", cubeName));
        if (record == null) {
            throw new NwSysCubeException(NwSysCubeException.ErrorCode.ACTIVATION_STATUS_NOT_FOUND, cubeName);
        }
        return NwDataUtils.documentToObject(CubeActivationStatus.class, record);
    }

    /**
     * Saves the status through the connection; the caller commits.
     */
    public void saveAsSystem(NwContext nwCtx, NwDbConnection connection) throws NwException {
        nwId = CubeRecords.save(connection, TABLE, NwDataUtils.objectToDocument(this));
    }

    public CubeStatus getStatus() {
        return status;
    }

    public void setStatus(CubeStatus status) {
        this.status = status;
    }

    public String getInitStart() {
        return initStart;
    }

    public void setInitStart(String initStart) {
        this.initStart = initStart;
    }

    public CubeLoaderActionType getPerformedLoadAction() {
        return performedLoadAction;
    }

    public void setPerformedLoadAction(CubeLoaderActionType performedLoadAction) {
        this.performedLoadAction = performedLoadAction;
    }

    /**
     * Marks the load finished (now) or not finished.
     */
    public void setFinishedLoadingData(boolean finishedLoadingData) {
        this.finishedLoadingData = finishedLoadingData;
        this.finishedLoadingDate = finishedLoadingData ? NwDateUtils.toISODateTimeNow() : null;
    }
}
