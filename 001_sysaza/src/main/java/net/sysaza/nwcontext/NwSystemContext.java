package net.sysaza.nwcontext;

import net.sysaza.utilities.ConfigProperties;

/**
 * The system user's context on the settings' tenant, zone and lifecycle.
 */
public final class NwSystemContext {

    private NwSystemContext() {
    }

    public static NwContext getSysCtx() {
        NwContext ctx = new NwUserContextBuilder(ConfigProperties.getProperty(String.class, "SystemUser", "system")).build();
        ctx.setSkipAllSecurity(true);
        return ctx;
    }
}
