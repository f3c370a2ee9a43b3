package net.sysaza.metadata.listlookups;

/**
 * How a field picks from a list lookup: one value or several.
 */
public enum ListLookupType {
    Single,
    Multiple
}
