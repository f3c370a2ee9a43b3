/*
 * Unchecked exception for failed report runs that can write itself to the server log, either at
 * construction or later through writeToLog.
 */
package net.sysaza.reporting.exceptions;

import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * An unchecked failure of a report run. With log set, it is written to the server log when
 * created.
 */
public class NwReportingRuntimeException extends NwRuntimeException {

    public NwReportingRuntimeException(ErrorCodeBase errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

    public NwReportingRuntimeException(Throwable cause, ErrorCodeBase errorCode, @Nullable String... args) {
        super(cause, errorCode, args);
    }

    public NwReportingRuntimeException(Throwable cause, boolean log, ErrorCodeBase errorCode, @Nullable String... args) {
        super(cause, errorCode, args);
        // Runs after the superclass has the cause, code and arguments, so the logged message and
        // cause are those of this exception.
        if (log) {
            writeToLog();
        }
    }

    /**
     * Logs the message through a supplier together with the cause (null when none was given), and
     * returns this, so a caller can log and throw in one expression.
     */
    public NwReportingRuntimeException writeToLog() {
        NwServerLogger.error(this::getMessage, getCause());
        return this;
    }
}
