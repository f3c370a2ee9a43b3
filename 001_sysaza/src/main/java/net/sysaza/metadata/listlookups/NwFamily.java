package net.sysaza.metadata.listlookups;

/**
 * The system groups (families) the platform's own metadata belongs to.
 */
public enum NwFamily {
    Nextbot
}
