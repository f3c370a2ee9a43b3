package net.sysaza.context;

/**
 * Where work runs: the tenant, its base tenant, the zone and the lifecycle.
 */
public interface NwBasicContext {

    String getTenant();

    String getBaseTenant();

    String getZone();

    String getLifecycle();
}
