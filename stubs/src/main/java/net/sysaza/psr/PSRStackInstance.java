/*
 * Stand-in for a performance-test (PSR) stack: a PSRStackInstance record, found by its Name, that
 * names the cloud database the stack's jobs run against and the address users sign in at, and
 * keeps the job running on it and its Status. No stack is provisioned; jobs submitted for a stack
 * run in the local runtime.
 */
package net.sysaza.psr;

import net.sysaza.automation.NwSysAutomationException;
import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.nate.NateDataUtils;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * A performance-test stack instance.
 */
public class PSRStackInstance {

    public static final String TABLE = "PSRStackInstance";

    private final Document record;

    private PSRStackInstance(Document record) {
        this.record = record;
    }

    /**
     * The stack instance of that name; RECORD_NOT_FOUND when there is none.
     */
    public static PSRStackInstance loadByName(NwContext nwCtx, String name) throws NwException {
        try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.CLOUDADMIN);
             NwDbQueryResultSet rs = new NwDbQueryStatementLowLevelBuilder(nwCtx, new NwDbTableTypeEntry(TABLE, BdmType.CLOUDADMIN))
                 .setFilterCriteria(new Document("Name", name)).setSkipTenancy(true).build().execute(conn)) {
            if (!rs.hasNext()) {
                throw new NwSysAutomationException(NwSysAutomationException.ErrorCode.RECORD_NOT_FOUND, TABLE + " " + name);
            }
            return new PSRStackInstance(rs.next());
        }
    }

    /**
     * The address users of the stack sign in at.
     */
    public String getLoginUrl() {
        return record.getString("LoginUrl");
    }

    public CloudDatabases getCloudDatabase() {
        return new CloudDatabases(record.getString("CloudDatabase"));
    }

    public void setJobId(String jobId) {
        record.put("JobId", jobId);
    }

    public void setStatus(PSRStackInstanceStatus status) {
        record.put("Status", status.name());
    }

    public void save(NwContext nwCtx) throws NwException {
        NateService.getService().createUpdateOperation(nwCtx, new NateRecord.Builder().table(TABLE).nwId(record.getString("nwId"))
            .baseVersion(NateDataUtils.deriveBaseVersion(record)).dataDocument(record).build()).execute();
        nwCtx.commit();
    }
}
