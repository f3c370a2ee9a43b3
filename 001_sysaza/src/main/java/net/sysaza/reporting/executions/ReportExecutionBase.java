package net.sysaza.reporting.executions;

import net.sysaza.batch.BatchJobUtils;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.ReportDbConstants;
import net.sysaza.reporting.types.ReportExecutionStatus;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * A row of the ReportExecutions table and the batch job that runs it.
 */
public class ReportExecutionBase {

    String reportExecutionId;

    private String batchJobId;

    ReportExecutionBase(String reportExecutionId) {
        this.reportExecutionId = reportExecutionId;
    }

    /**
     * Inserts a SUBMITTED execution of the request in the context's transaction.
     */
    public static ReportExecutionBase insertReportExecution(NwContext nwCtx, ReportExecRequest request) throws NwException {
        Document row = NwDataUtils.objectToDocument(request.getValues());
        row.put("ReportExecutionStatus", ReportExecutionStatus.SUBMITTED.toString());
        NateRecord stored = NateService.getService()
                                       .createInsertOperation(nwCtx, new NateRecord.Builder().table(ReportDbConstants.REPORT_EXECUTIONS_TABLE)
                                                                                            .dataDocument(row)
                                                                                            .build())
                                       .execute();
        return NwDataUtils.documentToObject(ReportExecution.ReportExecutionBuilder.class, stored.getDataDocument()).build();
    }

    /**
     * Commits the context, so that the job sees the execution, and queues its V2_EXECUTE_REPORT
     * job; the job id is kept.
     */
    public void submitAsyncJob(NwContext nwCtx) throws NwException {
        nwCtx.commit();
        batchJobId = BatchJobUtils.getService(ReportBatchService.class)
                                  .queueReportBatchJob(nwCtx, reportExecutionId, (String) null, null);
    }

    public String getReportExecutionId() {
        return reportExecutionId;
    }

    public String getBatchJobId() {
        return batchJobId;
    }
}
