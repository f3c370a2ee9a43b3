package net.sysaza.reporting;

import java.util.Locale;

import net.sysaza.nwcontext.NwContext;

/**
 * The locale a report is output in.
 */
public final class LocaleUtils {

    private LocaleUtils() {
    }

    /**
     * The language tag of the context property ReportLocale, else of the context's locale.
     */
    public static String getReportLocalePropertyLanguageTag(NwContext nwCtx) {
        Locale locale = nwCtx.getProperty(Locale.class, "ReportLocale");
        return (locale != null ? locale : nwCtx.getLocale()).toLanguageTag();
    }
}
