package net.sysaza.cubes.model.lookups;

/**
 * The change to a source record that a cube event reports.
 */
public enum CubeEventTransactionType {
    INSERT,
    UPDATE
}
