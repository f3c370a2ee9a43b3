package net.sysaza.logicblocks.datatransform;

import net.sysaza.batch.BatchJobDetails;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.NwSysNateException;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.exceptions.NwException;

/**
 * The execution detail record of one transform in a data transform run; it follows the status of
 * the job that runs the transform.
 */
@NwDataEnabled
public class DataTransformExecutionDetail {

    public static final String TABLE = "DataTransformExecutionDetail";

    @NwDataField(key = "nwId")
    private String nwId;

    @NwDataField(key = "BulkAudit")
    private boolean bulkAudit;

    public String getNwId() {
        return nwId;
    }

    public boolean isBulkAudit() {
        return bulkAudit;
    }

    /**
     * Writes the job's id, status, summary and progress into the execution detail record of that
     * nwId, in the given context's transaction.
     */
    public static void updateFromJob(NwContext nwCtx, String detailId, BatchJobDetails jobDetails) throws NwException {
        NateService nate = NateService.getService();
        NateRecord record;
        try (ResultSet rs = nate.createIdentityFetchOperation(nwCtx, TABLE, detailId, null).execute()) {
            if (!rs.hasNext()) {
                throw new NwSysNateException(NwSysNateException.ErrorCode.RECORD_NOT_FOUND, TABLE, detailId);
            }
            record = rs.next();
        }
        record.dataDocumentPut("JobId", jobDetails.getNwId());
        record.dataDocumentPut("Status", jobDetails.getStatus().name());
        record.dataDocumentPut("Summary", jobDetails.getSummary());
        record.dataDocumentPut("Progress", jobDetails.getProgress());
        nate.createUpdateOperation(nwCtx, record).execute();
    }
}
