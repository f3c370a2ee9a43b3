package net.sysaza.reporting.query;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

/**
 * One sort criterion of a report query: a field and its direction (asc or desc).
 */
@NwDataEnabled
public class NwReportQuerySort {

    @NwDataField(key = "field", required = true)
    private String field;

    @NwDataField(key = "direction")
    private String direction;

    public NwReportQuerySort() {
    }

    /**
     * The criterion as a sort list entry: the field, with a leading '-' when descending.
     */
    @Override
    public String toString() {
        return ("desc".equalsIgnoreCase(direction) ? "-" : "") + field;
    }
}
