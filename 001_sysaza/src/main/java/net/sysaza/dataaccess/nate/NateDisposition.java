package net.sysaza.dataaccess.nate;

/**
 * What a write does with a (child) record.
 */
public enum NateDisposition {
    UNCHANGED,
    INSERTED,
    DELETED
}
