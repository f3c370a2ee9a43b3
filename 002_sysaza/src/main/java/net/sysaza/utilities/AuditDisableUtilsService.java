package net.sysaza.utilities;

import java.util.Set;

import net.sysaza.nwcontext.NwContext;

/**
 * Turns off the audit records of a context's writes for a while, as a transform that writes many
 * records of its tables asks.
 */
public class AuditDisableUtilsService {

    public static final String DISABLED_TABLES_KEY = "AuditDisabledTables";

    private static final AuditDisableUtilsService SERVICE = new AuditDisableUtilsService();

    public static AuditDisableUtilsService getService() {
        return SERVICE;
    }

    /**
     * When disable is set and tables are named, the context writes no audit records until the
     * returned token is closed; closing it puts back what the context did before.
     */
    public AutoCloseable disableAudit(NwContext nwCtx, Set<String> tables, boolean disable) {
        boolean wasDisabled = nwCtx.isDisableAudit();
        Set<?> previousTables = nwCtx.getProperty(Set.class, DISABLED_TABLES_KEY);
        if (disable && tables != null && !tables.isEmpty()) {
            nwCtx.setDisableAudit(true);
            nwCtx.setProperty(DISABLED_TABLES_KEY, Set.copyOf(tables));
        }
        return () -> {
            nwCtx.setDisableAudit(wasDisabled);
            nwCtx.setProperty(DISABLED_TABLES_KEY, previousTables);
        };
    }
}
