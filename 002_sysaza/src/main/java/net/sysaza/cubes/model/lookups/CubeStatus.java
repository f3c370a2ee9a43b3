package net.sysaza.cubes.model.lookups;

/**
 * The state of a cube's decisional data: NEW (none), INIT (a load is running), READY (loaded) or
 * CORRUPT (a load or deletion failed).
 */
public enum CubeStatus {
    NEW,
    INIT,
    READY,
    CORRUPT
}
