/*
 * Inserts one ReportPrinterAdjustments record built from a request and returns the nwId of the
 * stored record. A failed insert comes back as an unchecked, already logged reporting exception,
 * so callers need not handle NwException.
 */
package net.sysaza.reporting.printeradjustment;

import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.ReportDbConstants;
import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportingErrorCode;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

/**
 * Records the printer adjustment of a report run.
 */
public final class ReportPrinterAdjustmentExecutor {

    /**
     * Private, so the class is used only through its static method.
     */
    private ReportPrinterAdjustmentExecutor() {
    }

    /**
     * Inserts the adjustment record in the context's transaction; its nwId.
     */
    public static String executeFromReportBatchJob(NwContext nwCtx, ReportPrinterAdjustment.ReportPrinterAdjustmentRequest request) {
        try {
            // The request's toRecord instance is turned into a document by its NwDataField keys
            // and inserted as one record of the table.
            NateRecord stored = NateService.getService()
                                           .createInsertOperation(nwCtx, new NateRecord.Builder()
                                                   .table(ReportDbConstants.REPORT_PRINTER_ADJUSTMENTS_TABLE)
                                                   .dataDocument(NwDataUtils.objectToDocument(request.toRecord()))
                                                   .build())
                                           .execute();
            return stored.getNwId();
        } catch (NwException ex) {
            // With log set to true, the failure is written to the server log, with the NwException
            // as cause, before it is thrown as ERROR_DURING_EXECUTION.
            throw new NwReportingRuntimeException(ex, true, ReportingErrorCode.ERROR_DURING_EXECUTION);
        }
    }
}
