package net.sysaza.utilities.data;

/**
 * The platform data type a field stands for.
 */
public enum NwDataFieldType {
    DEFAULT,
    TEXT,
    NUMBER,
    ID,
    DATETIME,
    TRUEFALSE,
    SCHEMA_LOOKUP
}
