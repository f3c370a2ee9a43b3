/*
 * The checked base of the system exceptions; it only forwards to NwException and holds the
 * severity that its subclasses' codes report.
 */
package net.sysaza.utilities.exceptions.sys;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Base of the system exceptions; their codes fall back to this severity.
 */
public class NwSysException extends NwException {

    /**
     * The field is static and not final, so changing it alters the severity of every code that
     * reads it.
     */
    protected static ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.ERROR;

    public NwSysException(ErrorCodeBase errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

    public NwSysException(Throwable cause, ErrorCodeBase errorCode, @Nullable String... args) {
        super(cause, errorCode, args);
    }
}
