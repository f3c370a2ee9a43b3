/*
 * Enumerates the error codes of composable report runs. Each constant holds a fixed key of CRP-
 * plus five digits, which it returns unchanged as its resource bundle key. Every constant gives
 * the same error type and ERROR severity.
 */
package net.sysaza.reporting.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Error codes of report runs; their messages are in the bundle composablereporterrorcode.properties.
 */
public enum ComposableReportErrorCode implements ErrorCodeBase {
    /**
     * Each key is written out beside its constant, so reordering constants leaves their keys
     * alone, while two constants sharing a key would return the same bundle key.
     */
    BATCH_STEPS_FAILED("CRP-00001"),
    BATCH_STEP_PARAMETERS_MISSINNG("CRP-00002"),
    COMPOSABLE_REPORT_FILE_OUTPUT_EMPTY("CRP-00003"),
    EMPTY_DRIVER_DOC_RESULT_SET("CRP-00004"),
    ERROR_FETCHING_TL_VALUE_FOR_FILTER("CRP-00005"),
    ERROR_INSERTING_DEPENDENT_REPORT_EXECUTION("CRP-00006"),
    ERROR_QUEUEING_BUSINESS_EVENT("CRP-00007"),
    ERROR_READING_DATA_ITEM_IN_FILTER("CRP-00008"),
    ERROR_RESOLVING_LOCALE("CRP-00009"),
    ERROR_UPLOADING_TO_S3("CRP-00010"),
    MISSING_BATCH_PARAMETERS("CRP-00011");

    private final String value;

    ComposableReportErrorCode(String value) {
        this.value = value;
    }

    @Override
    public @NonNull String getResourceBundleKey() {
        return value;
    }

    @Override
    public @NonNull String getErrorType() {
        // Uses getDeclaringClass rather than getClass, so a constant with a body of its own still
        // gives the enum's name; for every constant here the result is composablereporterrorcode.
        return getDeclaringClass().getSimpleName().toLowerCase();
    }

    @Override
    public @Nullable ErrorLogSeverity getErrorLogSeverity() {
        return ErrorLogSeverity.ERROR;
    }
}
