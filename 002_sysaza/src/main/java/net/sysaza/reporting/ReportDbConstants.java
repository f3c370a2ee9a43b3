/*
 * Names of the report tables, plus the executions table paired with its BdmType.
 */
package net.sysaza.reporting;

import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;

/**
 * The tables of the reporting records.
 */
public final class ReportDbConstants {

    public static final String REPORT_EXECUTIONS_TABLE = "ReportExecutions";

    public static final String REPORTS_TABLE = "Reports";

    public static final String REPORT_PRINTER_ADJUSTMENTS_TABLE = "ReportPrinterAdjustments";

    /**
     * Pairs the executions table with BdmType.TENANT as a map entry.
     */
    public static final Map.Entry<String, BdmType> REPORT_EXECUTIONS_TABLE_DB_ENTRY =
            new NwDbTableTypeEntry(REPORT_EXECUTIONS_TABLE, BdmType.TENANT);

    private ReportDbConstants() {
    }
}
