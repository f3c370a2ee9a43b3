package net.sysaza.reporting.api.types;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * The formats a report is exported to. NWJSON is the positioned content of the filled report
 * that report tests compare. The file extension is the lower-case name.
 */
public enum ReportOutputType {
    PDF,
    HTML,
    XLSX,
    CSV,
    NWJSON;

    /**
     * The types named in the list, upper or lower case; unknown names are left out.
     */
    public static Set<ReportOutputType> getOutputTypes(List<String> names) {
        Set<ReportOutputType> types = EnumSet.noneOf(ReportOutputType.class);
        if (names != null) {
            for (String name : names) {
                for (ReportOutputType type : values()) {
                    if (type.name().equalsIgnoreCase(name == null ? null : name.trim())) {
                        types.add(type);
                    }
                }
            }
        }
        return types;
    }
}
