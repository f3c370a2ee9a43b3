package net.sysaza.reporting.types;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

/**
 * Where the output of a report execution can be found.
 */
@NwDataEnabled
public class ZnwReportDetail {

    @NwDataField(key = "ReportUri", nullable = true)
    private String reportUri;

    public ZnwReportDetail() {
    }
}
