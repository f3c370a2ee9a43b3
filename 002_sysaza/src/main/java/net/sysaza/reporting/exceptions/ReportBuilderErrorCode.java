/*
 * Enumerates the error codes of the report builder, keyed RBL- plus five digits. The bundle key is
 * that stored key. Every constant gives the same error type and ERROR severity.
 */
package net.sysaza.reporting.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Error codes of report runs; their messages are in the bundle reportbuildererrorcode.properties.
 */
public enum ReportBuilderErrorCode implements ErrorCodeBase {
    MISSING_JSON("RBL-00001"),
    SUBREPORT_NOT_FOUND("RBL-00002"),
    ERROR_GENERATING_SUBREPORT("RBL-00003");

    private final String value;

    ReportBuilderErrorCode(String value) {
        this.value = value;
    }

    @Override
    public @NonNull String getResourceBundleKey() {
        return value;
    }

    @Override
    public @NonNull String getErrorType() {
        // Gives reportbuildererrorcode for every constant, the same string as the bundle name in
        // the type's comment.
        return getDeclaringClass().getSimpleName().toLowerCase();
    }

    @Override
    public @Nullable ErrorLogSeverity getErrorLogSeverity() {
        return ErrorLogSeverity.ERROR;
    }
}
