package net.sysaza.utilities.exceptions;

/**
 * Where a formatted error message came from.
 */
public enum MessageSource {
    SYSTEM_EXCEPTION,
    LOGIC_BLOCK,
    VALIDATION
}
