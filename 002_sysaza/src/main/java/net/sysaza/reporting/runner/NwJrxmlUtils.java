package net.sysaza.reporting.runner;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reading JRXML text.
 */
public final class NwJrxmlUtils {

    private static final Pattern SUBREPORT_REFERENCE = Pattern.compile("\"repo:([^\"]+?)\\.jrxml\"");

    private NwJrxmlUtils() {
    }

    /**
     * The names of the sub-reports the JRXML refers to as "repo:NAME.jrxml", each once, in the
     * order they first appear.
     */
    public static Collection<String> getSubReportReferences(String jrxml) {
        Set<String> names = new LinkedHashSet<>();
        Matcher matcher = SUBREPORT_REFERENCE.matcher(jrxml);
        while (matcher.find()) {
            names.add(matcher.group(1));
        }
        return names;
    }
}
