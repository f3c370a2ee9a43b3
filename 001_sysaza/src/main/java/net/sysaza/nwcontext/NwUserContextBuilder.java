/*
 * Collects a user name and optional tenant, zone and lifecycle, then builds an NwContext. Any
 * value left unset falls back to its setting, and each setting has a built-in default. The async
 * and cancel flags are stored as context properties, not as constructor arguments.
 */
package net.sysaza.nwcontext;

import java.util.Locale;

import net.sysaza.utilities.ConfigProperties;

/**
 * Builds a user's context; what is not set comes from the settings.
 */
public class NwUserContextBuilder {

    private final String user;
    private String tenant;
    private String zone;
    private String lifecycle;
    private boolean asyncType;
    private boolean cancelLongRunningLb;

    public NwUserContextBuilder(String user) {
        this.user = user;
    }

    public NwUserContextBuilder setTenant(String tenant) {
        this.tenant = tenant;
        return this;
    }

    public NwUserContextBuilder setZone(String zone) {
        this.zone = zone;
        return this;
    }

    public NwUserContextBuilder setLifecycle(String lifecycle) {
        this.lifecycle = lifecycle;
        return this;
    }

    /**
     * Marks the context as running in a background job.
     */
    public NwUserContextBuilder setAsyncType(boolean asyncType) {
        this.asyncType = asyncType;
        return this;
    }

    public NwUserContextBuilder cancelLongRunningLb(boolean cancel) {
        this.cancelLongRunningLb = cancel;
        return this;
    }

    public NwContext build() {
        // A null tenant, zone or lifecycle takes the setting Tenant, Zone or Lifecycle, which
        // default to "sysaza", "dev" and "base". The locale always comes from the Locale setting,
        // "en-US" by default, because the builder offers no setter for it.
        NwContext ctx = new NwContext(user,
            tenant != null ? tenant : ConfigProperties.getProperty(String.class, "Tenant", "sysaza"),
            zone != null ? zone : ConfigProperties.getProperty(String.class, "Zone", "dev"),
            lifecycle != null ? lifecycle : ConfigProperties.getProperty(String.class, "Lifecycle", "base"),
            Locale.forLanguageTag(ConfigProperties.getProperty(String.class, "Locale", "en-US")));
        // The flags are boxed Booleans, never null, so both properties are always present, even
        // when false.
        ctx.setProperty("asyncType", asyncType);
        ctx.setProperty("cancelLongRunningLb", cancelLongRunningLb);
        return ctx;
    }
}
