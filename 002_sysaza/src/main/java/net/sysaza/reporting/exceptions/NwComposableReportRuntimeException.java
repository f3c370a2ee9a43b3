/*
 * Unchecked exception for failed composable report runs; both constructors pass the error code,
 * the message arguments and the optional cause straight to NwRuntimeException and add no state.
 */
package net.sysaza.reporting.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * An unchecked failure of a composable report run.
 */
public class NwComposableReportRuntimeException extends NwRuntimeException {

    public NwComposableReportRuntimeException(ErrorCodeBase errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

    public NwComposableReportRuntimeException(Throwable cause, ErrorCodeBase errorCode, @Nullable String... args) {
        super(cause, errorCode, args);
    }
}
