package net.sysaza.utilities.exceptions;

/**
 * How an error is written to the server log.
 */
public enum ErrorLogSeverity {
    INFO,
    WARNING,
    ERROR
}
