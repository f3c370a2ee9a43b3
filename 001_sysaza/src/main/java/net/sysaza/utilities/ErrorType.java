package net.sysaza.utilities;

/**
 * The kinds of message a logic block or a service reports.
 */
public enum ErrorType {
    ERROR,
    WARNING,
    INFO
}
