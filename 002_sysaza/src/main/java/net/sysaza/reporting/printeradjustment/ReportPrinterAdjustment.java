/*
 * Holds the X and Y offsets stored for a report execution in the ReportPrinterAdjustments table,
 * mapped to and from record documents by the NwDataField keys. loadAsUserViaNwId reads one record
 * by identity and converts it to the caller's type. The nested request collects the values of a
 * new record, and its toRecord builds the instance that ReportPrinterAdjustmentExecutor turns into
 * a document and inserts.
 */
package net.sysaza.reporting.printeradjustment;

import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.exceptions.NwAppLoadException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.ReportDbConstants;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

/**
 * The offsets a user's printer needs for a report, a record of the ReportPrinterAdjustments
 * table.
 */
@NwDataEnabled
public class ReportPrinterAdjustment {

    /**
     * Package-private, like the other fields, so the nested request class can fill them directly;
     * toRecord leaves nwId unset.
     */
    @NwDataField(key = "nwId")
    String nwId;

    @NwDataField(key = "ReportExecutionId")
    String reportExecutionId;

    @NwDataField(key = "ReportAppName")
    String reportAppName;

    @NwDataField(key = "ReportName")
    String reportName;

    /**
     * Primitive double, so a new instance starts at 0.0 for both offsets.
     */
    @NwDataField(key = "ReportAdjustmentOffsetX")
    double reportAdjustmentOffsetX;

    @NwDataField(key = "ReportAdjustmentOffsetY")
    double reportAdjustmentOffsetY;

    /**
     * Used by toRecord to start a blank record.
     */
    public ReportPrinterAdjustment() {
    }

    /**
     * The record of that nwId, read as the context's user; a missing record throws
     * NwAppLoadException.
     */
    public static <T extends ReportPrinterAdjustment> T loadAsUserViaNwId(Class<T> type, NwContext nwCtx, String nwId)
        throws NwException {
        // Try-with-resources closes the result set on both the return and the throw path.
        try (ResultSet resultSet = NateService.getService()
                                              .createIdentityFetchOperation(nwCtx, ReportDbConstants.REPORT_PRINTER_ADJUSTMENTS_TABLE,
                                                                            nwId, null, false)
                                              .execute()) {
            // Checked before next, so an unknown id is reported as RECORD_NOT_FOUND with the table
            // and the nwId as its arguments.
            if (!resultSet.hasNext()) {
                throw new NwAppLoadException(NwAppLoadException.ErrorCode.RECORD_NOT_FOUND,
                                             ReportDbConstants.REPORT_PRINTER_ADJUSTMENTS_TABLE, nwId);
            }
            // Only the first record is converted; any further ones are ignored.
            NateRecord record = resultSet.next();
            // Converted into the caller's type T, so a subclass with more NwDataField keys can be
            // loaded through the same method.
            return NwDataUtils.documentToObject(type, record.getDataDocument());
        }
    }

    public double getReportAdjustmentOffsetX() {
        return reportAdjustmentOffsetX;
    }

    public double getReportAdjustmentOffsetY() {
        return reportAdjustmentOffsetY;
    }

    /**
     * Asks for the offsets of one report execution to be recorded.
     */
    public static class ReportPrinterAdjustmentRequest {
        /**
         * The execution id and offsets are fixed at construction; the app and report names are
         * optional and stay null unless set.
         */
        private final String reportExecutionId;
        private final double offsetX;
        private final double offsetY;
        private String reportAppName;
        private String reportName;

        public ReportPrinterAdjustmentRequest(String reportExecutionId, double offsetX, double offsetY) {
            this.reportExecutionId = reportExecutionId;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }

        public void setReportAppName(String reportAppName) {
            this.reportAppName = reportAppName;
        }

        public void setReportName(String reportName) {
            this.reportName = reportName;
        }

        /**
         * Package-private, so only code in this package builds records from requests. Copies every
         * request value into a fresh record. For example, a request ("exec-1", 2.5, -1.0) with no
         * names set gives a record with offsets 2.5 and -1.0, null names and no nwId.
         */
        ReportPrinterAdjustment toRecord() {
            ReportPrinterAdjustment record = new ReportPrinterAdjustment();
            record.reportExecutionId = reportExecutionId;
            record.reportAppName = reportAppName;
            record.reportName = reportName;
            record.reportAdjustmentOffsetX = offsetX;
            record.reportAdjustmentOffsetY = offsetY;
            return record;
        }
    }
}
