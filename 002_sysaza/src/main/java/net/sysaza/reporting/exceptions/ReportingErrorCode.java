/*
 * Enumerates the general reporting error codes, keyed REP-00001 to REP-00023 in declaration order.
 * Each constant returns its stored key as its bundle key. All share one error type and ERROR
 * severity.
 */
package net.sysaza.reporting.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Error codes of report runs; their messages are in the bundle reportingerrorcode.properties.
 */
public enum ReportingErrorCode implements ErrorCodeBase {
    /**
     * Messages are found by the written key, not the ordinal, so moving a constant changes
     * nothing, but changing a key changes its message. ERROR_QUEUEING_BUSINESS_EVENT and
     * ERROR_UPLOADING_TO_S3 also exist in ComposableReportErrorCode. They keep distinct keys
     * there, REP-00010 against CRP-00007 for the first, and a different error type.
     */
    BATCH_JOB_PARAMETERS_MISSING("REP-00001"),
    ERROR_DOWNLOADING_OUTPUT("REP-00002"),
    ERROR_DURING_EXECUTION("REP-00003"),
    ERROR_FETCHING_REPORT_LAYOUT("REP-00004"),
    ERROR_GETTING_NOTIFICATION("REP-00005"),
    ERROR_GETTING_NOTIFICATION_DETAILS("REP-00006"),
    ERROR_LOADING_PRINTER_ADJUSTMENTS_FROM_RE("REP-00007"),
    ERROR_QUERYING_FOR_LATEST_REPORT_EXECUTION("REP-00008"),
    ERROR_QUERYING_REPORT_EXECUTION("REP-00009"),
    ERROR_QUEUEING_BUSINESS_EVENT("REP-00010"),
    ERROR_RUNNING_REPORT("REP-00011"),
    ERROR_UPLOADING_TO_S3("REP-00012"),
    EXPORT_FAILED("REP-00013"),
    FAILED_TO_TERMINATE("REP-00014"),
    MISSING_JRXML("REP-00015"),
    MISSING_REPORT_EXECUTION("REP-00016"),
    MISSING_REPORT_EXECUTION_ID("REP-00017"),
    POLLING_INTERRUPTED("REP-00018"),
    REPORT_EXECUTION_NULL("REP-00019"),
    REPORT_LAYOUT_NOT_FOUND("REP-00020"),
    REPORT_TERMINATED_BY_USER("REP-00021"),
    TIMEOUT("REP-00022"),
    UNKNOWN_REPORT_EXECUTION_ERROR("REP-00023");

    private final String value;

    ReportingErrorCode(String value) {
        this.value = value;
    }

    @Override
    public @NonNull String getResourceBundleKey() {
        return value;
    }

    @Override
    public @NonNull String getErrorType() {
        // Gives reportingerrorcode for every constant, lowercased from the simple name
        // ReportingErrorCode.
        return getDeclaringClass().getSimpleName().toLowerCase();
    }

    @Override
    public @Nullable ErrorLogSeverity getErrorLogSeverity() {
        return ErrorLogSeverity.ERROR;
    }
}
