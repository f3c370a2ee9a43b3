/*
 * Checked exception for failed report runs, so callers must catch or declare it; both constructors
 * pass code, arguments and optional cause to NwException unchanged.
 */
package net.sysaza.reporting.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A checked failure of a report run.
 */
public class NwReportingException extends NwException {

    public NwReportingException(ErrorCodeBase errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

    public NwReportingException(Throwable cause, ErrorCodeBase errorCode, @Nullable String... args) {
        super(cause, errorCode, args);
    }
}
