package net.sysaza.logicblocks.batch;

import java.util.Arrays;
import java.util.List;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobDetails;
import net.sysaza.batch.BatchJobStatus;
import net.sysaza.batch.SerialBatchJob;
import net.sysaza.dataaccess.NwFetch;
import net.sysaza.dataaccess.QueryGenerator;
import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;
import net.sysaza.debugging.DebugTargetHandler;
import net.sysaza.logicblocks.LBMessageSeverity;
import net.sysaza.logicblocks.datatransform.DataTransformExecutionDetail;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockInputDefault;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockService;
import net.sysaza.logicblocks.lbcaller.LogicBlockServiceOptions;
import net.sysaza.logicblocks.lbcaller.RuleProcessorException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.utilities.AuditDisableUtilsService;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.NwUtilities;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwExceptionUtils;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * New-style (version 2) asynchronous logic block job.
 *
 */
public class AsyncLogicBlockBatchJob extends SerialBatchJob {
    /**
     * Holds the accumulated detail lines, joined by "<br>". Null means no message has been added
     * yet, and getNotificationDetails formats differently in that case.
     */
    String notificationDetail = null;

    /**
     * The constructor that the BatchManager uses to instantiate the
     * BatchJob object for execution when the Job starts.
     *
     * @param jobContext
     *            contents are described in the BatchJobContext class.
     */
    public AsyncLogicBlockBatchJob(@NonNull final BatchJobContext jobContext) {
        super(jobContext);
    }

    /**
     * Executed when the job starts.
     * @param nwUserContext
     *            context created by the BatchManager.
     */
    @Override
    public void execute(@NonNull NwContext nwUserContext) throws NwException {
        final BatchJobContext jobContext = this.getJobContext();

        // cast to the parameters class specified in the factory
        AsyncLogicBlockBatchJobParameter params = jobContext.getParameters();
        // A missing parameter object fails the job. The existing summary is passed as the argument
        // of the translated ASYNC_PARAM_CLASS message.
        if (params != null) {
            // register the batch service with this job and the user context
            AsyncLogicBlockBatchServiceImpl service = new AsyncLogicBlockBatchServiceImpl();
            service.setJob(this);
            service.setService(nwUserContext);

            // attach debugging if needed
            if (params.isDebug()) {
                DebugTargetHandler.attachDebugHandlerToContext(nwUserContext,
                        AsyncLogicBlockBatchJob.class.getSimpleName(),
                        nwUserContext.getApplication(), nwUserContext.getTransactionId());
            }

            // The debug handler is removed in finally, so an exception cannot leave it attached.
            // Removal also runs when no handler was attached.
            try {
                executeLogicBlock(nwUserContext, params);
            } finally {
                DebugTargetHandler.removeDebugHandlerFromContext(nwUserContext);
            }
        } else {
            // No transform record is updated here, because updateTransformStatus does nothing
            // without parameters.
            this.setStatus(BatchJobStatus.FAILED);
            jobContext.setSummary(getTranslatedString(nwUserContext, "ASYNC_PARAM_CLASS", jobContext.getSummary()));
        }
    }

    /**
     * The BatchJob executed by the BatchManager calls this method to get the
     * job summary.
     *
     * @param nwUserContext
     *            context created by the {@code BatchManager}.
     */
    @Override
    public @NonNull String getNotificationMessage(@NonNull NwContext nwUserContext) {
        final BatchJobContext jobContext = this.getJobContext();
        // Returns the results summary. When that is empty and parameters exist, it falls back to
        // the parameter's logic block name. With no results it returns "".
        if (jobContext.getJobResults() != null) {
            if (StringUtils.isEmpty(((AsyncLogicBlockBatchJobResults) jobContext.getJobResults()).getSummary())
                    && (jobContext.getParameters() != null)) {
                return ((AsyncLogicBlockBatchJobParameter) jobContext.getParameters()).getLbName();
            } else {
                return ((AsyncLogicBlockBatchJobResults) jobContext.getJobResults()).getSummary();
            }
        }
        return "";
    }

    /**
     * The BatchJob executed by the BatchManager calls this method to get
     * additional job details.
     *
     * @param nwUserContext
     *            context created by the BatchManager.
     */
    @Override
    public @NonNull String getNotificationDetails(@NonNull final NwContext nwUserContext) {

        String zone;
        String logicBlock;
        String returnVal;

        // The logic block label starts with "<br>", so it can follow the accumulated detail
        // directly. For example, detail "D", name "MyLB" and zone "Z1" give "D<br><LOGIC_BLOCK>:
        // MyLB<br><ZONE>: Z1".
        zone = getTranslatedString(nwUserContext, "ZONE") + ": ";
        logicBlock = "<br>" + getTranslatedString(nwUserContext, "LOGIC_BLOCK") + ": ";
        final BatchJobContext jobContext = this.getJobContext();
        if (jobContext.getJobResults() != null) {
            if (jobContext.getParameters() != null) {

                AsyncLogicBlockBatchJobParameter jobParameter = (AsyncLogicBlockBatchJobParameter) jobContext
                        .getParameters();

                // Check if this is a logic block (no standard job summary return)
                // and format accordingly
                if (StringUtils.equals(getNotificationMessage(nwUserContext), (jobParameter).getLbName())) {
                    // logic block, if batch messages have been added, display
                    if (this.notificationDetail == null) {
                        // The message already equals the logic block name, so only the zone is
                        // appended. A summary that happens to equal the name is formatted the same
                        // way.
                        returnVal = zone + jobContext.getZone();
                    } else {
                        returnVal = this.notificationDetail + "<br>" + zone + jobContext.getZone();
                    }
                } else {
                    // standard job summary
                    if (this.notificationDetail == null) {
                        returnVal = logicBlock + jobParameter.getLbName() + "<br>" + zone + jobContext.getZone();
                    } else {
                        returnVal = this.notificationDetail + logicBlock + jobParameter.getLbName() + "<br>" + zone
                                + jobContext.getZone();
                    }
                }
                return returnVal;
            }
        }
        return "";
    }

    /**
     * Executed after shutdown or termination while the {@code BatchJob} is
     * processing.
     *
     * @param nwUserContext
     *            context created by the {@code BatchManager}.
     */
    @Override
    public void adoptOrphan(@NonNull final NwContext nwUserContext) throws NwException {
        final BatchJobContext jobContext = this.getJobContext();
        // A job orphaned while PROCESSING runs the whole logic block again from the start. Any
        // other status is left to the superclass.
        if (jobContext.getStatus().equals(BatchJobStatus.PROCESSING)) {
            execute(nwUserContext);
        } else {
            super.adoptOrphan(nwUserContext);
        }
    }

    /**
     * Executed when a Throwable is thrown during processing.
     *
     * @param t
     *            the throwable that was thrown.
     */
    @Override
    public void handleThrowable(@NonNull final Throwable t) {
        // Record the throwable unless an exception already left errors on the job
        final BatchJobContext jobContext = this.getJobContext();
        // Non-Exception throwables are always recorded. Exceptions are recorded only when no
        // errors exist yet, because the catch in executeLogicBlock already adds its messages
        // before rethrowing.
        if (!(t instanceof Exception) || jobContext.getErrors().isEmpty()) {
            jobContext.addError(new AsyncLogicBlockBatchJobError(t));
        }

        boolean isTransform = false;
        if (jobContext.getParameters() != null) {
            if (((AsyncLogicBlockBatchJobParameter) jobContext.getParameters()).getDataTransform() != null) {
                 isTransform = true;
            }
        }
        if (!isTransform) {
            // An interrupted logic block call does not fail the job, unless the job runs a data transform
            if (((t instanceof NwSysLBRunTimeException) && (NwSysLBRunTimeException.ErrorCode.LOGIC_BLOCK_CALL_FAILED.equals(((
                    NwSysLBRunTimeException) t).getErrorCode()))) && ((t.getCause() instanceof RuleProcessorException)
                    && (RuleProcessorException.ErrorCode.LOGIC_BLOCK_INTERRUPTED.equals((((RuleProcessorException) t
                            .getCause()).getErrorCode()))))) {
                // The status is left as it was. The call is wrapped with LOGIC_BLOCK_CALL_FAILED
                // and keeps the original exception as its cause, which is what this test inspects.
                return;
            }
        }
        // Any other throwable, or any throwable in a data transform job, fails the job. The
        // failure is also pushed to the transform record.
        this.setStatus(BatchJobStatus.FAILED);


    }

    //For setting notification detail messages from other areas
    public void setNotificationDetail(String detail) {
        // Replaces everything accumulated so far, unlike addNotificationDetail, which appends.
        this.notificationDetail = detail;
    }

    private void addNotificationDetail(String detail) {
        // Appends with "<br>", so adding "A" and then "B" gives "A<br>B".
        if (this.notificationDetail == null) {
            this.notificationDetail = detail;
        } else {
            this.notificationDetail = this.notificationDetail + "<br>" + detail;
        }
    }

    /**
     * Execute a logic block and save the results in the batch job.
     *
     * @param lbOriginatingUserContext
     *            user context
     */
    void executeLogicBlock(@NonNull NwContext lbOriginatingUserContext, @NonNull AsyncLogicBlockBatchJobParameter params) throws NwException {
        NwContext lbRulesUserContext = lbOriginatingUserContext;

        // Re-sets the current status so the transform execution record reflects it before the call
        // starts.
        this.setStatus(this.getJobContext().getStatus());
        // Options are required because the service options below are built from them.
        if (params.getOptions() == null) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.NO_OPTIONS);
        }

        // Generate the options to pass to the service.
        LogicBlockServiceOptions lbsOptions = new LogicBlockServiceOptions.Builder(params.getOptions())
                .setInternalCall(false).setThrowErrorsAsException(false)                    //Don't fire the server exception for the UI
                // the data transform is only enforced when this job
                // is not part of a data transform.
                .setEnforceDataTransform(params.getDataTransform() == null).build();
        // Generate the input to pass to the service.
        final LogicBlockInputDefault.Builder lbInputBuilder = new LogicBlockInputDefault.Builder(params.getInput());
        // The name comes from the service options, not from the parameter's LogicBlockName. The
        // notification methods use the latter.
        String lbName = lbsOptions.getLbName();

        // Load the driver record when a job data id is given
        retrieveDriverDoc(lbOriginatingUserContext, lbsOptions, lbInputBuilder);

        // Build only after retrieveDriverDoc, because it rewrites the builder's record data and
        // version.
        final LogicBlockInput lbInput = lbInputBuilder.build();
        NwServerLogger.trace(() -> "Calling Async logic block: " + lbName);
        lbRulesUserContext.setObject(lbName);

        // Set Transformation is in Bulk Audit on UserContext
        // The bulkAudit flag should only be set to true if we want to write individual audit records
        // for each record inserted or updated in the logicblock call.
        // check bulkAudit and make sure we are NOT in draftMode (logicblock tests)
        final boolean bulkAuditFeature = (params.isBulkAudit() && !params.isDraftMode());
        lbRulesUserContext.setProperty("TransformBulkAudit", bulkAuditFeature);

        // The third argument is true only when bulk audit is off. The token is closed on every
        // exit, including the exception path.
        boolean resultRecorded = false;
        try (AutoCloseable auditToken =
                AuditDisableUtilsService.getService().disableAudit(lbRulesUserContext,
                params.getModifiedTables(), !bulkAuditFeature)) {
            final LogicBlockOutput lbOutput = LogicBlockService.getService().execute(lbRulesUserContext, lbInput,
                    lbsOptions);

            // Output hints and messages are merged into the context first, so that recording and
            // the warning check below see them.
            lbRulesUserContext.getUiHintsDoc().addAll(lbOutput.getUiHints());
            lbRulesUserContext.getErrorDoc().addAll(lbOutput.getErrorMessages());
            recordBatchResult(lbRulesUserContext, lbsOptions, lbOutput.getOutputRecordData(), lbOutput.isSuccess());
            resultRecorded = true;

            if (lbOutput.isSuccess()) {
                // Draft mode never commits and leaves the committed flag untouched.
                if (!params.isDraftMode()) {
                    lbRulesUserContext.commit();
                    this.getResult().setCommitted(true);
                }
                NwServerLogger.trace(() -> "Done Async logic block succeeded: " + lbName);
                // Any message of WARN severity turns a successful run into WARNING.
                if (lbRulesUserContext.getErrorDoc().stream().anyMatch(msg -> StringUtils.equals(msg.getErrorType(),
                        LBMessageSeverity.WARN.getListLookupValue()))) {
                    this.setStatus(BatchJobStatus.WARNING);
                } else {
                    this.setStatus(BatchJobStatus.SUCCESS);
                }
            } else {
                // In draft mode the committed flag stays unset here. The exception path below sets
                // it to false regardless.
                if (!params.isDraftMode()) {
                    this.getResult().setCommitted(false);
                }
                NwServerLogger.trace(() -> "Done Async logic block failed: " + lbName);
                this.setStatus(BatchJobStatus.FAILED);
            }
         } catch (final Exception e) {
             NwServerLogger.trace(() -> "Done Async logic block failed: " + lbName + e.getMessage(), e);

             NwException nwe = null;
             NwRuntimeException rte = null;
             String message = null;

             // If error messages exist for this call, they should be shown, rather than the generic message that the
             // LogicBlockService throws
             if (lbRulesUserContext.getErrorDoc() != null && !lbRulesUserContext.getErrorDoc().isEmpty()) {
                 // A null payload clears any payload recorded earlier.
                 if (resultRecorded) {
                     getResult().setPayload(null);
                 } else {
                     recordBatchResult(lbRulesUserContext, lbsOptions, null, false);
                 }
             } else {
                 // NwException and NwRuntimeException messages are translated to the context
                 // locale. Any other exception contributes its raw message.
                 if (e instanceof NwException) {
                     nwe = (NwException)e;
                     message = nwe.getTranslatedMessage(lbRulesUserContext.getLocale());
                 } else if (e instanceof NwRuntimeException) {
                     rte = (NwRuntimeException)e;
                     message = rte.getTranslatedMessage(lbRulesUserContext.getLocale());
                 } else {
                     message = e.getMessage();
                 }

                 recordBatchResult(lbRulesUserContext, lbsOptions, null, false);
                 addMessageToResult(message, null, "Error", getErrorType("Error", lbRulesUserContext));
             }
             this.getResult().setCommitted(false);

             // An NwException is rethrown unchanged. Anything else is wrapped with
             // LOGIC_BLOCK_CALL_FAILED, keeping e as the cause, which handleThrowable examines.
             if (nwe != null) {
                throw nwe;
             }
             throw new NwSysLBRunTimeException(e, true, NwSysLBRunTimeException.ErrorCode.LOGIC_BLOCK_CALL_FAILED, lbName);
        }
    }

    /**
     * Record the results of the Async logic block call via error/warning/info messages and return data (if any).
     *
     * @param nwUserContext
     *            user context of the rule being processed
     * @param lbsOptions
     *            logic block options
     * @param lbOutputRecordData
     *            the data that was returned
     */
    private void recordBatchResult(@NonNull NwContext nwUserContext,
            LogicBlockServiceOptions lbsOptions,
            Document lbOutputRecordData,
            boolean success) {
        // The payload is overwritten on every call.
        getResult().setPayload(lbOutputRecordData);
        addAllMessagesToResult(nwUserContext, lbsOptions.getLbName(), success);
    }

    /**
     * Add every message that has accumulated during the logic block call
     *
     * @param nwUserContext user's context of the rule being processed
     * @param lbName logic block name
     * @param success true if the logic block call completed successfully
     */
    private void addAllMessagesToResult(@NonNull NwContext nwUserContext, String lbName, boolean success) {
        // A non-null error list is always copied, even if empty. The fallback message is added
        // only when the list is null and the call failed.
        if (nwUserContext.getErrorDoc() != null) {
            for (FormattedErrorMessage error : nwUserContext.getErrorDoc()) {
                Document errorDoc = error.toEndpointContractDocument();
                // ErrorType, ErrorDescription and ErrorPayload are keys of the endpoint contract
                // document.
                String errorType = errorDoc.getString("ErrorType");
                String formattedErrorType = getErrorType(errorType, nwUserContext);
                addMessageToResult(errorDoc.getString("ErrorDescription"),
                        errorDoc.getList("ErrorPayload", Document.class),
                        errorType,
                        formattedErrorType);
            }
        } else if (!success) {
            // Logic blocks that throw exceptions should still show something
            addMessageToResult(NwExceptionUtils.getLocalizedErrorMessage(nwUserContext.getLocale(),
                  "nwsyslbruntimeexception", NwSysLBRunTimeException.ErrorCode.LOGIC_BLOCK_CALL_FAILED.toString(), lbName),
                  null, null, null);
        }
    }

    /**
     * Given an error description / payload / type, and the formatted type, display
     * these values in the batch job notification details.
     *
     * @param errorDescription Error message
     * @param errorPayload Error data, optional
     * @param errorType error type (Error, Warn, Info or Success)
     * @param formattedErrorType displayable, formatted version of error type string
     */
    private void addMessageToResult(String errorDescription,
                                    List<Document> errorPayload,
                                    String errorType,
                                    String formattedErrorType) {
        // Each message is stored both as a job error and as a notification detail line.
        getJobContext().addError(new AsyncLogicBlockBatchJobError(errorDescription, errorPayload, errorType));

        // Payload entries are appended as "key: value". For example, "Bad qty" with payload [{key:
        // "Line", value: "3"}] gives "<type>: Bad qty, Line: 3".
        String detail = formattedErrorType + ": " + errorDescription;
        if (errorPayload != null && !errorPayload.isEmpty()) {
            for (Document errorDetails : errorPayload) {
                detail = String.join(", ", detail, errorDetails.getString("key") + ": " + errorDetails.getString("value"));
            }
        }
        this.addNotificationDetail(detail);

    }

    /**
     * If a job data id is given, load that record as the driver record and merge the input data into it.
     *
     * @param nwUserContext
     *            Calling user's context
     * @param options
     *            logic block options
     * @param inputBuilder
     *            logic block input builder
     * @throws NwException
     *             fails if the record is not found or its version cannot be decoded.
     */
    private static void retrieveDriverDoc(@NonNull NwContext nwUserContext,
            @NonNull LogicBlockServiceOptions options, LogicBlockInputDefault.Builder inputBuilder) throws NwException {
        // An empty job data id is treated like a missing one, and the input is left unchanged.
        if (!StringUtils.isEmpty(options.getJobDataId())) {
            Document dataMappings = inputBuilder.getInputRecordData();
            // Throws BACK_ID_NOT_FOUND when no record has that nwId.
            Document driverDoc = loadPayload(nwUserContext, inputBuilder.getInputRecordSchemaName(), options.getJobDataId());
            // putAll lets input fields override the stored record's fields with the same key.
            driverDoc.putAll(dataMappings);
            // Read after the merge, so version fields supplied in the input take precedence. The
            // decoded nwBaseVersion is used, falling back to nwLastModifiedDate.
            inputBuilder.setInputRecordVersion(decodeVersion(
                    driverDoc.getString("nwBaseVersion"),
                    driverDoc.getString("nwLastModifiedDate")));
            inputBuilder.setInputRecordData(driverDoc);
        }
    }

    /**
     * try to get results, if none, create them
     */
    private AsyncLogicBlockBatchJobResults getResult() {
        // Created on first use and stored in the context, so every later call works on the same
        // results object.
        AsyncLogicBlockBatchJobResults results = (AsyncLogicBlockBatchJobResults) this.getJobContext().getJobResults();
        if (results == null) {
            results = new AsyncLogicBlockBatchJobResults();
            this.getJobContext().setJobResults(results);
        }
        return results;
    }

    /**
     * Executed if a dependency fails, status will be Dependency-Failed.
     *
     * @param nwUserContext
     *            context created by the {@code BatchManager}.
     */
    @Override
    public void onDependencyFailure(@NonNull NwContext nwUserContext) {
        // Copies the dependency status, which also updates any transform record.
        this.setStatus(this.getJobContext().getDependencyStatus());
    }

    /**
     * Set the job status and update the data transform execution record, if applicable.
     */
    private void setStatus(@NonNull BatchJobStatus status) {
        // All status changes go through here to keep the transform execution record in step.
        this.getJobContext().setStatus(status);
        updateTransformStatus(status);
    }

    /**
     * If the logic block job's originating user context produced a parameter with
     * transform detail, update the corresponding record in the collection of
     * transform execution records.
     *
     * @param status the status to update the transform detail to.
     */
    private void updateTransformStatus(BatchJobStatus status) {
        if (this.getJobContext().getParameters() != null) {
            final BatchJobContext jobContext = this.getJobContext();
            final AsyncLogicBlockBatchJobParameter jobParameter = (AsyncLogicBlockBatchJobParameter) jobContext
                    .getParameters();
            String transformDetailId = jobParameter.getDataTransform();
            String launchTenant = jobParameter.getLaunchTenant();
            String launchZone = jobParameter.getLaunchZone();

            // Nothing is updated unless the transform id, launch tenant and launch zone are all
            // non-empty.
            if (!(StringUtils.isAnyEmpty(transformDetailId, launchTenant, launchZone))) {
                // Uses a separate system-user context for the launch tenant and zone, committed on
                // its own. A failure is only logged and does not change the job status.
                try (NwContext transformLaunchContext = new NwUserContextBuilder(NwSystemContext.getSysCtx().getUser())
                        .setTenant(launchTenant).setZone(launchZone).build()) {
                    BatchJobDetails jobDetails = jobContext.toBatchJobDetails();
                    DataTransformExecutionDetail.updateFromJob(transformLaunchContext, transformDetailId, jobDetails);
                    transformLaunchContext.commit();
                } catch (NwException e) {
                    NwServerLogger.warning(() -> "Data Transform - failed to update transform execution record when "
                            + "transform job completed. Transform detail nwId " + transformDetailId + " ended in "
                            + status + ". Caused by" + e + ":" + Arrays.toString(e.getStackTrace()));
                }
            }
        }
    }

    /**
     * Load the document from specified collection with specified ID. Note that this loads the <b>base</b> doc, and doesn't
     * take into account anything that might have been returned previously (dataMapping).
     * @param nwCtx User Context
     * @param table Collection to load data from
     * @param id ID of doc to load
     * @return The document with the specified data. If id is null, we return a new, empty document.
     */
    public static Document loadPayload(NwContext nwCtx, String table, String id) throws NwException {
        // A null id yields a new empty Document. A lookup with no row throws BACK_ID_NOT_FOUND.
        if (id != null) {
            try (NwFetch nwFetch = new NwFetch(nwCtx, table)) {
                nwFetch.setQuery(new QueryGenerator(nwCtx, new Document("nwId", id), null, null, 0, 1));
                if (nwFetch.fetch().getRows() != 0) {
                    return nwFetch.getjsonData();
                } else {
                    // BackID given in param is not found.
                    throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.BACK_ID_NOT_FOUND, id);
                }            }
        } else {
            return new Document();
        }
    }

    /**
     * A null base version returns the last modified date unchanged. Any decoding exception becomes
     * DECODE_ERROR.
     */
    public static String decodeVersion(String baseVersion, String lastModifedDate) throws NwSysLBRunTimeException {
        try {
            return baseVersion == null ? lastModifedDate : NwUtilities.decodeVersion(baseVersion);
        } catch (Exception ex) {
            NwServerLogger.info(() -> "Logic block decoding error (Make sure nwBaseVersion is endcoded when being sent to logic block): "
                    + ex.getMessage(), ex);
            throw new NwSysLBRunTimeException(ex, true, NwSysLBRunTimeException.ErrorCode.DECODE_ERROR);
        }
    }

    /**
     * Known types become the translated name wrapped in a colored font tag. For example, "Warn"
     * uses var(--nw-color-warning). Other types are returned raw and untranslated.
     */
    private static String getErrorType(String errorType, NwContext nwUserContext) {
        String translatedTypeName = getTranslatedString(nwUserContext, errorType);
        switch (errorType) {
            case "Error":
                return "<font style='color: var(--nw-color-danger)'>" + translatedTypeName + "</font>";
            case "Warn":
                return "<font style='color: var(--nw-color-warning)'>" + translatedTypeName + "</font>";
            case "Info":
                return "<font style='color: var(--nw-color-info)'>" + translatedTypeName + "</font>";
            case "Success":
                return "<font style='color: var(--nw-color-success)'>" + translatedTypeName + "</font>";
            // For any other value, display the raw string instead
            default:
                return errorType;
        }
    }

    /**
     * Looks up the key in the "logicblock" bundle for the context locale. args fill the message
     * placeholders.
     */
    private static String getTranslatedString(NwContext nwUserContext, String bundleKey, String...args) {
        return NwExceptionUtils.getLocalizedErrorMessage(nwUserContext.getLocale(), "logicblock",
                bundleKey, args);
    }
}
