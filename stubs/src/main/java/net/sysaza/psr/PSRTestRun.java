/*
 * Stand-in for a performance-test (PSR) test run: a PSRTestRun record, found by its Name, that
 * keeps the job running it, its Status, its errors and the results of the suites run against a
 * stack. Nothing runs on a remote stack.
 */
package net.sysaza.psr;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.automation.NwSysAutomationException;
import net.sysaza.batch.BatchJobError;
import net.sysaza.dataaccess.nate.FetchOperation;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateDataUtils;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * A performance-test run.
 */
public class PSRTestRun {

    public static final String TABLE = "PSRTestRun";

    private final Document record;

    private PSRTestRun(Document record) {
        this.record = record;
    }

    /**
     * The test run of that name, read for update when forUpdate; RECORD_NOT_FOUND when there is
     * none.
     */
    public static PSRTestRun loadByName(NwContext nwCtx, String name, boolean forUpdate) throws NwException {
        FetchOperation fetch = NateService.getService().createFetchOperation(nwCtx,
            new FetchSpecification.Builder().setTable(TABLE).setFilterCriteria(new Document("Name", name)).build());
        fetch.setForUpdate(forUpdate);
        try (ResultSet rs = fetch.execute()) {
            if (!rs.hasNext()) {
                throw new NwSysAutomationException(NwSysAutomationException.ErrorCode.RECORD_NOT_FOUND, TABLE + " " + name);
            }
            return new PSRTestRun(rs.next().getDataDocument());
        }
    }

    public static PSRTestRun loadByName(NwContext nwCtx, String name) throws NwException {
        return loadByName(nwCtx, name, false);
    }

    public void setJobId(String jobId) {
        record.put("JobId", jobId);
    }

    public void setStatus(PSRTestRunStatus status) {
        record.put("Status", status.name());
    }

    public void addError(BatchJobError error) throws NwException {
        List<Document> all = new ArrayList<>(record.getList("Errors", Document.class, new ArrayList<>()));
        all.add(NwDataUtils.objectToDocument(error));
        record.put("Errors", all);
    }

    public void addPsrTestResults(PSRTestRunResults results) {
        List<Document> all = new ArrayList<>(record.getList("PSRTestRunResults", Document.class, new ArrayList<>()));
        all.add(results.toDocument());
        record.put("PSRTestRunResults", all);
    }

    public void save(NwContext nwCtx) throws NwException {
        NateService.getService().createUpdateOperation(nwCtx, new NateRecord.Builder().table(TABLE).nwId(record.getString("nwId"))
            .baseVersion(NateDataUtils.deriveBaseVersion(record)).dataDocument(record).build()).execute();
        nwCtx.commit();
    }
}
