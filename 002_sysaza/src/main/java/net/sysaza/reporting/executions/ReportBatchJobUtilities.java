/*
 * Static helpers for report batch execution. They translate report execution statuses into batch
 * statuses, pace polling loops against a timeout, build export file names and read
 * ReportExecutions rows from the tenant database. Each of the two database lookups opens a tenant
 * connection and a one-row result set in try-with-resources, so both close on every exit path.
 * Each wraps NwException in NwReportingRuntimeException with a report-specific error code. The
 * attachment path template and the UserSettings table entries are package-level constants.
 */
package net.sysaza.reporting.executions;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import net.sysaza.batch.BatchJobStatus;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.EncryptedFieldsUtils;
import net.sysaza.exceptions.NwAppLoadException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.reporting.ReportDbConstants;
import net.sysaza.reporting.ReportUtilities;
import net.sysaza.reporting.exceptions.NwReportingException;
import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportingErrorCode;
import net.sysaza.reporting.printeradjustment.ReportPrinterAdjustment;
import net.sysaza.reporting.printeradjustment.ReportPrinterAdjustment.ReportPrinterAdjustmentRequest;
import net.sysaza.reporting.types.ReportExecutionStatus;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

final class ReportBatchJobUtilities {

    private static final String PATH_DELIM = "/";

    /**
     * Expands to /reportExecutions/{jrsExecutionId}/exports/{exportExecutionId}/attachments/ with
     * a trailing slash; the braced placeholders are not filled in here.
     */
    static final String DEFAULT_ATTACHMENT_PATH = PATH_DELIM +
            "reportExecutions" +
            PATH_DELIM +
            "{jrsExecutionId}" +
            PATH_DELIM +
            "exports" +
            PATH_DELIM +
            "{exportExecutionId}" +
            PATH_DELIM +
            "attachments" +
            PATH_DELIM;

    /**
     * Each entry pairs a table name with the CLOUDTENANTADMIN database type; the V2 entry differs
     * only in its table name.
     */
    static final Map.Entry<String, BdmType> USER_SETTINGS_V1_TABLE_ENTRY = new AbstractMap.SimpleEntry<>("UserSettings", BdmType.CLOUDTENANTADMIN);
    static final Map.Entry<String, BdmType> USER_SETTINGS_V2_TABLE_ENTRY = new AbstractMap.SimpleEntry<>("UserSettingsV2", BdmType.CLOUDTENANTADMIN);

    private ReportBatchJobUtilities() {
        // Forbidden - static utility class
    }

    /**
     * Covers seven execution statuses. PENDING_PRE_REPORT becomes HOLD, and both PENDING and
     * PENDING_POST_REPORT become PROCESSING; any other constant reaches default and throws
     * IllegalArgumentException.
     */
    static BatchJobStatus toBatchJobStatus(final @NonNull ReportExecutionStatus status) {
        Objects.requireNonNull(status, "Cannot pass null ReportExecutionStatus: " + status);

        switch (status) {
            case SUBMITTED: return BatchJobStatus.SUBMITTED;
            case PENDING_PRE_REPORT: return BatchJobStatus.HOLD;
            case PENDING:  // Intentional fall-through
            case PENDING_POST_REPORT: return BatchJobStatus.PROCESSING;
            case FAILURE: return BatchJobStatus.FAILED;
            case SUCCESS: return BatchJobStatus.SUCCESS;
            case STOPPED: return BatchJobStatus.STOPPED;
            default: // Unknown executionStatus
                throw new IllegalArgumentException("Unknown status to convert: " + status);
        }
    }

    /**
     * Sleeps for two seconds, unless the time elapsed since the start already exceeds the timeout.
     * @param startTimeMs a start time in milliseconds
     * @param currentTimeMs a current time in milliseconds
     * @param timeoutMs a timeout in milliseconds
     * @throws NwReportingException if the timeout is exceeded or the sleep is interrupted
     */
    static void sleep(final long startTimeMs, final long currentTimeMs, final int timeoutMs) throws NwReportingException {
        // An elapsed time equal to the timeout still sleeps. Example: start 0, current 30000,
        // timeout 30000 sleeps, while current 30001 throws TIMEOUT. The check runs before the
        // sleep, so a polling loop can run up to two seconds past the timeout.
        if (currentTimeMs - startTimeMs <= timeoutMs) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException ex) {
                // Catching InterruptedException clears the thread's interrupt flag, so it is set
                // again here for code further up the stack to see.
                Thread.currentThread().interrupt();
                throw new NwReportingException(
                    ex, ReportingErrorCode.POLLING_INTERRUPTED
                );
            }
        } else {
            // The timeout is reported in whole seconds by integer division, e.g. 90500 ms gives
            // 90.
            throw new NwReportingException(
                ReportingErrorCode.TIMEOUT, String.valueOf(timeoutMs / 1000)
            );
        }
    }

    /**
     * Returns a name prefix of version_identifier_yyyyMMdd_languageTag ending in a dot, so the
     * caller appends only the extension. Example: empty version, execution id abc, app name
     * Billing, tag en gives abc_Billing_<yyyyMMdd>_en. with the date in the tenant zone.
     */
    static String getS3FileName(NwContext nwCtx, String reportVersion, String reportAppName, String reportExecutionId, String reportName, String languageTag) {

        Date date = new Date();
        // SimpleDateFormat is not thread-safe, so a fresh instance per call keeps concurrent jobs
        // from sharing one.
        DateFormat df = new SimpleDateFormat("yyyyMMdd");
        // The date is formatted in the tenant's default time zone, so near midnight it can differ
        // from the server's local date.
        df.setTimeZone(TimeZone.getTimeZone(nwCtx.getTenantData().getDefaultTimeZone()));
        String validatedReportVersion;
        // isEmpty treats null and the empty string alike, so both fall back to the execution id.
        if (StringUtils.isEmpty(reportVersion)) {
            validatedReportVersion = reportExecutionId;
        } else {
            validatedReportVersion = ReportUtilities.escapeJrsFolderUri(reportVersion);
            // Slashes at either end are stripped after escaping, so the version part neither
            // starts nor ends with a separator.
            validatedReportVersion = ReportUtilities.removeLeadingSlash(validatedReportVersion);
            validatedReportVersion = ReportUtilities.removeTrailingSlash(validatedReportVersion);
        }

        // The app name is used when present, otherwise the report name; a null report name would
        // be concatenated as the text null.
        String reportIdentifier = StringUtils.isEmpty(reportAppName) ? reportName : reportAppName;

        return validatedReportVersion +
                "_" +
                reportIdentifier +
                "_" +
                df.format(date) +
                "_" +
                languageTag +
                "." ;
    }

    static void deleteLocalFileOutput(List<String> tempFilesToDelete) {
        ReportUtilities.deleteLocalFileOutput(tempFilesToDelete);
    }

    /**
     * Loads one ReportExecutions row by its nwId, decrypts its secure fields and builds the
     * ReportExecution from it. No matching row throws MISSING_REPORT_EXECUTION with the id, tenant
     * and user. An NwException from the query or decryption is rewrapped as
     * ERROR_QUERYING_REPORT_EXECUTION, carrying its messages in the user's locale.
     */
    static ReportExecution getReportExecutionById(final @NonNull NwContext nwUserCtx,
                                                  final @NonNull String reportExecutionId) {
        try (
            NwDbConnection nwDbConn = NwDbConnection.getConnection(nwUserCtx, BdmType.TENANT);
            NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(
                                nwUserCtx,
                                ReportDbConstants.REPORT_EXECUTIONS_TABLE_DB_ENTRY)
                        .setNwIdFilterCriteria(reportExecutionId)
                        .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                        .build()
                        .execute(nwDbConn))
        {
            if (resultSet.hasNext()) {
                Document rowData = resultSet.next();
                // Decrypt any necessary fields in the reportExecutionRow.
                BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwUserCtx, "ReportExecutions");
                // Decryption works on rowData itself before the mapping step, so the built object
                // receives the decrypted values.
                EncryptedFieldsUtils.decryptSecureFields(nwUserCtx, bdm, rowData);
                return NwDataUtils.documentToObject(ReportExecution.ReportExecutionBuilder.class, rowData).build();
            } else {
                throw new NwReportingRuntimeException(
                                ReportingErrorCode.MISSING_REPORT_EXECUTION,
                                reportExecutionId, nwUserCtx.getTenant(), nwUserCtx.getUser()
                    );
            }
        } catch (NwException nwEx) {
            throw new NwReportingRuntimeException(nwEx,
                        ReportingErrorCode.ERROR_QUERYING_REPORT_EXECUTION,
                        nwEx.getMessageList(nwUserCtx.getLocale()).toString());
        }
    }

    /**
     * Attempts to load the printer adjustment related to the specified report name for the
     * current user. The attempt is based on finding the most recent successful ReportExecution
     * record for the specified reportName. If a record is found, and it contains a PrinterAdjustmentId
     * field with a value, then that value will be used to attempt to load a ReportPrinterAdjustment
     * document from the Tenant DB.
     * @param nwCtx The NwContext representing the user and tenant
     * @param reportName The name of the report to load the printer adjustment for.
     * @param declaredReportExecutionId The report execution id to put in the returned request
     * @return The adjustment request, or null if no execution, no adjustment id or no adjustment
     * record was found.
     */
    static ReportPrinterAdjustmentRequest queryMostRecentReportExecutionForPrinterAdjustments(
            @NonNull NwContext nwCtx, @NonNull String  reportName, @NonNull String declaredReportExecutionId) {

        // Matches only this user's successful runs of the named report; the status is compared by
        // its toString text.
        final Document filterDoc = new Document()
                                .append("nwCreatedByUser", nwCtx.getUser())
                                .append("ReportName", reportName)
                                .append("ReportExecutionStatus",
                                        ReportExecutionStatus.SUCCESS.toString()
                                    );

        // Reads just the six listed fields, sorted newest first by nwLastModifiedDate and limited
        // to one row, so at most the latest matching execution is seen.
        try (NwDbConnection nwDbConn = NwDbConnection.getConnection(nwCtx, BdmType.TENANT);
             NwDbQueryResultSet queryResultSet =
                        new NwDbQueryStatementLowLevelBuilder(nwCtx, ReportDbConstants.REPORT_EXECUTIONS_TABLE_DB_ENTRY)
                        .setFields(
                            List.of(
                                "nwId",
                                "nwLastModifiedDate",
                                "PrinterAdjustmentId",
                                "nwCreatedByUser",
                                "ReportName",
                                "ReportExecutionStatus"
                            )
                        )
                        .setFieldTypeMap(
                            Map.of(
                                "nwId", NwDataFieldType.ID,
                                "nwLastModifiedDate", NwDataFieldType.DATETIME,
                                "PrinterAdjustmentId", NwDataFieldType.TEXT,
                                "nwCreatedByUser", NwDataFieldType.TEXT,
                                "ReportName", NwDataFieldType.TEXT,
                                "ReportExecutionStatus", NwDataFieldType.TEXT
                            )
                        )
                        .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                        .setSortOrder(List.of("-nwLastModifiedDate"))
                        .setFilterCriteria(filterDoc)
                        .build()
                        .execute(nwDbConn)

        ) {
            // With no matching execution, control falls through to the final return null.
            if (queryResultSet.hasNext()) {
                final ReportExecution reportExecution = NwDataUtils.documentToObject(
                        ReportExecution.ReportExecutionBuilder.class, queryResultSet.next()
                        ).build();

                // A null or empty adjustment id also falls through to return null without trying a
                // load.
                if (StringUtils.isNotEmpty(reportExecution.getPrinterAdjustmentId())) {
                    try {
                        final ReportPrinterAdjustment reportPrinterAdjustment =
                                ReportPrinterAdjustment.loadAsUserViaNwId(
                                        ReportPrinterAdjustment.class, nwCtx, reportExecution.getPrinterAdjustmentId()
                                );

                        // The request carries the caller's declared execution id, not the id of
                        // the earlier execution the adjustment was found on, with the stored X and
                        // Y offsets.
                        return new ReportPrinterAdjustmentRequest(
                            declaredReportExecutionId,
                            reportPrinterAdjustment.getReportAdjustmentOffsetX(),
                            reportPrinterAdjustment.getReportAdjustmentOffsetY()
                        );
                    } catch (NwAppLoadException ex) {
                        // A missing adjustment record is logged at info level and treated as no
                        // adjustment, so the method returns null instead of failing.
                        NwServerLogger.info(
                                () -> "Printer adjustment record from ReportExecution record cannot be found",
                                ex
                        );
                        return null;
                    } catch (NwException ex) {
                        // Any other load failure becomes ERROR_LOADING_PRINTER_ADJUSTMENTS_FROM_RE
                        // with the adjustment and execution ids; writeToLog runs before the throw.
                        throw new NwReportingRuntimeException(
                                ex,
                                true,
                                ReportingErrorCode.ERROR_LOADING_PRINTER_ADJUSTMENTS_FROM_RE,
                                reportExecution.getPrinterAdjustmentId(), reportExecution.getReportExecutionId()
                        ).writeToLog();
                    }
                }

            }
        } catch (NwException ex) {
            // Connection or query failures are wrapped with the report name and logged before
            // being thrown.
            throw new NwReportingRuntimeException(
                    ex,
                    true,
                    ReportingErrorCode.ERROR_QUERYING_FOR_LATEST_REPORT_EXECUTION,
                    reportName
            ).writeToLog();
        }

        return null;
    }

}
