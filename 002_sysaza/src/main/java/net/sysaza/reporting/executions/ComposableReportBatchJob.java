/*
 * Generates a composed report by running one parallel batch job in two phases. initialize marks
 * the execution PENDING and checks for a pre-report attachment. Unless that attachment is the
 * final output, it runs a logic block, fetches the driver rows and expands every section, driver
 * row and element into an ordered resolver list, queueing each report element as its own dependent
 * execution and batch step. finish rejects the run if any step failed, merges the resolvers into
 * PDF, HTML and XLSX files and uploads each as an attachment of the execution. It then marks the
 * execution SUCCESS and runs attachment handling, workflow, events and notification. The params
 * object carries the resolvers, the attachment handler and the generate flag from initialize to
 * finish, and every failure goes through handleError before it is rethrown.
 */
package net.sysaza.reporting.executions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobStatus;
import net.sysaza.batch.BatchStepParameters;
import net.sysaza.batch.BatchStepType;
import net.sysaza.batch.ParallelBatchJob;
import net.sysaza.businessevents.BusinessEvent;
import net.sysaza.businessevents.BusinessEventService;
import net.sysaza.cubes.utils.queries.FilterVisitor;
import net.sysaza.dataaccess.attachment.AttachmentCrossReference;
import net.sysaza.dataaccess.attachment.AttachmentService;
import net.sysaza.dataaccess.exceptions.NwSysDataAccessException;
import net.sysaza.dataaccess.nate.FetchOperation;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.dataaccess.utilities.DataItemUtilities;
import net.sysaza.dataaccess.workflow.transitions.WorkflowReportTransition;
import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.ReportUtilities;
import net.sysaza.reporting.ReportingConstants;
import net.sysaza.reporting.api.types.ReportOutputType;
import net.sysaza.reporting.composablereports.AttachmentResolver;
import net.sysaza.reporting.composablereports.ComposableReportGenerator;
import net.sysaza.reporting.composablereports.ComposableReportResolver;
import net.sysaza.reporting.composablereports.ComposableReportSection;
import net.sysaza.reporting.composablereports.ComposableSectionElement;
import net.sysaza.reporting.composablereports.ComposableSectionElementAttachment;
import net.sysaza.reporting.composablereports.ComposableSectionElementReport;
import net.sysaza.reporting.composablereports.ReportResolver;
import net.sysaza.reporting.exceptions.ComposableReportErrorCode;
import net.sysaza.reporting.exceptions.NwComposableReportRuntimeException;
import net.sysaza.reporting.query.NwReportQuerySort;
import net.sysaza.reporting.types.ReportExecutionStatus;
import net.sysaza.utilities.NwDocumentUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.entity.mime.content.FileBody;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class ComposableReportBatchJob extends ParallelBatchJob {
    /**
     * Job parameters taken from the context; initialize writes the filter, resolvers, attachment
     * handler and generate flag into them, and finish reads those values back.
     */
    private final ComposableReportBatchJobParameters params;
    private final String reportExecutionId;
    /**
     * Loaded again by id at the start of each phase and replaced after every status update,
     * because updateStatus returns the updated record.
     */
    private ReportExecution reportExecution;
    /**
     * Set from the argument of each public phase; the private helpers read this field instead of
     * taking a context argument.
     */
    private NwContext nwContext;

    /**
     * Fails at construction if the context carries no parameters, so the rest of the class can
     * treat params as non-null.
     */
    ComposableReportBatchJob(@NonNull final BatchJobContext inJobContext) {
        super(inJobContext);
        this.params = inJobContext.getParameters();
        if (params == null) {
            throw new NwComposableReportRuntimeException(ComposableReportErrorCode.MISSING_BATCH_PARAMETERS);
        }
        this.reportExecutionId = params.getReportExecutionId();
    }

    public void initialize(@NonNull final NwContext nwUserContext) throws NwException {
        try {
            nwContext = nwUserContext;
            reportExecution = ReportBatchJobUtilities.getReportExecutionById(nwContext, reportExecutionId);
            ReportExecution.ReportExecutionBuilder execBuilder = new ReportExecution.ReportExecutionBuilder();
            // Patch mode writes only the status field, here PENDING.
            execBuilder.setPatchMode(true).setReportExecutionStatus(ReportExecutionStatus.PENDING);
            reportExecution = reportExecution.updateStatus(execBuilder.build(), nwContext);
            // Output locales are written before resolveReportLocale runs, because that method
            // demands exactly one locale on the execution.
            reportExecution = ReportUtilities.updateExecutionWithOutputLocales(nwUserContext, reportExecution, reportExecution.getReportParametersDoc(), reportExecution.getReportExecRequest());

            // This single tag is passed to every dependent report, resolver and uploaded file
            // name, so all parts of the composed output share one language.
            String composableReportLangTag = resolveReportLocale(reportExecution.getReportLocales());
            // The attachment handler is restricted to the single resolved locale, for example
            // Locale.forLanguageTag("en-US").
            final ReportBusinessDataAttachmentHandler reportBusinessDataAttachmentHandler = new ReportBusinessDataAttachmentHandler(reportExecution.getReportParametersDoc(), reportExecutionId, Set.of(Locale.forLanguageTag(resolveReportLocale(reportExecution.getReportLocales()))));
            // if a pre-report attachment exists, we will use it as the final output
            boolean shouldGenerateOutput = !reportBusinessDataAttachmentHandler.processPreReportAttachment(nwContext);
            // When skipped, no resolvers are set, but the handler and the false flag are still
            // stored so that finish skips merging.
            if (shouldGenerateOutput) {
                getJobContext().setProgress("Running LB");
                // Runs before the driver fetch and may replace reportExecution; it stops once the
                // job status leaves PROCESSING.
                executePreRunLogicBlock(nwContext);
                if (reportExecution.isReportApplyFlatDataSecurity()) {
                    // Wraps the filter so driver rows are limited to this execution, e.g.
                    // {"$and":[{"ReportExecutionId":id},{...original}]}. A missing original filter
                    // is replaced by an empty one because List.of rejects null elements.
                    Document flatSecurityFilter = new Document("$and", List.of(new Document("ReportExecutionId", reportExecutionId), Optional.ofNullable(params.getDataSourceFilter()).orElseGet(Document::new)));
                    params.setDataSourceFilter(flatSecurityFilter);
                }
                getJobContext().setProgress("Building resolver list");
                // Parameter references in the filter are resolved first; an empty result fails the
                // whole job.
                List<Document> driverDocRecords = getDriverDocRecords(nwContext, params.getDataSource(), params.getDataSourceFilter(), params.getDataSourceSort());
                // Computed once and passed to every dependent report, so each sub-report is
                // produced in the same formats as the composed report.
                List<String> outputTypes = getReportOutputTypes();
                List<ComposableReportResolver> flattenedResolverList = new ArrayList<>();
                // Order is section, then driver row, then element. For example, 2 sections × 3
                // rows × 2 elements gives 12 resolvers, listed as section 1 row 1 elements A and
                // B, section 1 row 2, and so on.
                for (ComposableReportSection section : params.getComposableReportSections()) {
                    for (Document driverDoc : driverDocRecords) {
                        for (ComposableSectionElement element : section.getSectionElements()) {
                            switch (element.getElementType()) {
                                case "report":
                                    // queueDependentReport inserts a new execution and adds an
                                    // EXECUTE_REPORT step; the resolver keeps only that execution
                                    // id and the language tag.
                                    flattenedResolverList.add(new ReportResolver(queueDependentReport((ComposableSectionElementReport) element, driverDoc, composableReportLangTag, outputTypes), composableReportLangTag));
                                    break;
                                case "attachment":
                                    ComposableSectionElementAttachment attachElement = (ComposableSectionElementAttachment)element;
                                    // The owner filter is resolved against this driver row now, so
                                    // reportValue references become literal values; sort criteria
                                    // are passed as strings.
                                    flattenedResolverList.add(new AttachmentResolver(attachElement.getOwningTableName(), populateFilter(attachElement.getOwningIdInfo(), driverDoc), attachElement.getSortCriteria().stream().map(NwReportQuerySort::toString).collect(Collectors.toList())));
                                    break;
                                // Element types other than report and attachment add no resolver.
                                default:
                                    break;
                            }
                        }
                    }
                }
                params.setResolvers(flattenedResolverList);
            }
            params.setBusinessDataAttachmentHandler(reportBusinessDataAttachmentHandler);
            params.setShouldGenerateOutput(shouldGenerateOutput);
            // With no job steps in the context, finish is called inline so the execution still
            // completes.
            if (getJobContext().getJobSteps() == null) {
                finish(nwUserContext);
            }
        } catch (Exception ex) {
            // Marks the execution FAILURE if it was loaded, then rethrows so the batch framework
            // also sees the error.
            handleError(ex.getLocalizedMessage());
            throw ex;
        }
    }

    @Override
    public void finish(@NonNull NwContext nwUserContext) throws NwException {
        try {
            nwContext = nwUserContext;
            // Read fresh from storage instead of reusing the field, so later updates start from
            // the stored state.
            reportExecution = ReportBatchJobUtilities.getReportExecutionById(nwContext, reportExecutionId);
            // A single failed dependent step fails the whole composed report.
            if (getJobContext().getJobSteps() != null && getJobContext().getJobSteps().getStepsFailed() != 0) {
                throw new NwComposableReportRuntimeException(ComposableReportErrorCode.BATCH_STEPS_FAILED);
            }
            // False when the pre-report attachment already serves as the output.
            if (params.reportShouldGenerateOutput()) {
                getJobContext().setProgress("Merging content");
                List<ComposableReportResolver> resolvers = params.getResolvers();
                ComposableReportGenerator generator = new ComposableReportGenerator(resolvers, params.getComposableReportJson());
                List<String> outputTypes = getReportOutputTypes();
                try {
                    // HTML is built from the PDF file, so it is only produced inside the PDF
                    // branch; getReportOutputTypes adds PDF whenever HTML is requested alone.
                    if (outputTypes.contains(ReportOutputType.PDF.toString())) {
                        final File composableReportPdfOutput = generator.generatePdf(nwContext);
                        uploadToS3(composableReportPdfOutput, ReportOutputType.PDF);
                        if (outputTypes.contains(ReportOutputType.HTML.toString())) {
                            final File composableReportHtmlOutput = generator.generateHtml(composableReportPdfOutput);
                            uploadToS3(composableReportHtmlOutput, ReportOutputType.HTML);
                        }
                    }
                    if (outputTypes.contains(ReportOutputType.XLSX.toString())) {
                        final File composableReportXlsxOutput = generator.generateXlsx(nwContext);
                        uploadToS3(composableReportXlsxOutput, ReportOutputType.XLSX);
                    }
                } finally {
                    // Local temp files are removed whether generation and upload succeed or throw.
                    generator.deleteLocalTempFiles();
                }
            }
            ReportExecution.ReportExecutionBuilder execBuilder = new ReportExecution.ReportExecutionBuilder();
            execBuilder.setPatchMode(true).setReportExecutionStatus(ReportExecutionStatus.SUCCESS);
            // SUCCESS is stored before attachment processing, events and notification; an error
            // after this point makes handleError overwrite it with FAILURE.
            reportExecution = reportExecution.updateStatus(execBuilder.build(), nwContext);
            ReportBusinessDataAttachmentHandler reportBusinessDataAttachmentHandler = params.getBusinessDataAttachmentHandler();
            // Existing attachments are gathered before post-report attachment processing runs.
            reportBusinessDataAttachmentHandler.populatePreExistingAttachments(nwContext, AttachmentService.getService());
            reportBusinessDataAttachmentHandler.processPostReportAttachment(nwContext);
            executeReportWorkflowTransition(true);
            queueSuccessEvent();
            ReportExecution.sendNotification(nwContext, nwContext.getZoneData().getClientURL(), reportExecution, ReportingConstants.NotificationPrefix.COMPLETED.toString(), null);
            // One commit covers the status change and all follow-up work done in this phase.
            nwContext.commit();
            getJobContext().setStatus(BatchJobStatus.SUCCESS);
        } catch (InterruptedException ex) {
            handleError(ex.getLocalizedMessage());
            getJobContext().setStatus(BatchJobStatus.FAILED);
            getJobContext().setSummary("Job was interrupted!");
            Thread.currentThread().interrupt();
        }
        catch (Exception ex) {
            handleError(ex.getLocalizedMessage());
            throw ex;
        }
    }

    /**
     * Before initialize has loaded the execution, the summary comes from the parameters instead.
     */
    public @NonNull String getNotificationMessage(@NonNull NwContext nwContext) {
        if (reportExecution == null) {
            return params.getSummary(nwContext);
        }
        return reportExecution.getNotificationSummary();
    }

    /**
     * Rejects a zero-length file, then stores it as an attachment owned by this execution's row in
     * ReportExecutions under the execution's single language tag, committing after each upload.
     */
    private void uploadToS3(File composableReportOutput, ReportOutputType outputType) {
        getJobContext().setProgress("Uploading final pdf");
        final FileBody s3FileBody = new FileBody(composableReportOutput);
        if (s3FileBody.getContentLength() > 0L) {
            try(final InputStream fis = s3FileBody.getInputStream()) {
                String composableReportLangTag = resolveReportLocale(reportExecution.getReportLocales());
                // The lower-cased type name, for example "pdf", is appended to the generated base
                // name.
                final String composableReportOutputFileName = ReportBatchJobUtilities.getS3FileName(nwContext, reportExecution.getReportVersion(), reportExecution.getReportAppName(), reportExecutionId, reportExecution.getReportName(), composableReportLangTag).concat(outputType.toString().toLowerCase());
                // Math.toIntExact throws ArithmeticException for files larger than
                // Integer.MAX_VALUE bytes.
                final AttachmentCrossReference attachment = new AttachmentCrossReference.Builder().setAttachmentName(composableReportOutputFileName).setOwningTable("ReportExecutions").setOwningId(reportExecutionId).setLanguageTag(composableReportLangTag).setFileSize(Math.toIntExact(s3FileBody.getContentLength())).build();
                AttachmentService.getService().uploadAttachment(nwContext, attachment, fis);
                nwContext.commit();
            } catch (NwException | IOException ex) {
                // Checked I/O and data errors are wrapped in the runtime exception so callers see
                // a single error code.
                throw new NwComposableReportRuntimeException(ex, ComposableReportErrorCode.ERROR_UPLOADING_TO_S3);
            }
        } else {
            // An empty output file is treated as an error rather than skipped.
            throw new NwComposableReportRuntimeException(ComposableReportErrorCode.COMPOSABLE_REPORT_FILE_OUTPUT_EMPTY);
        }
    }

    private List<Document> getDriverDocRecords(@NonNull final NwContext nwContext, @NonNull final Document dataSource, final Document dataSourceFilter, final List<String> dataSourceSort) throws NwException {
        final List<Document> driverDocs = new ArrayList<>();
        final NateService nateService = NateService.getService();

        // No driver row is passed to populateFilter, so only parameter references are replaced.
        // Record counting stays on because the emptiness check below depends on it.
        final FetchSpecification fetchSpec = new FetchSpecification.Builder().setTable(dataSource.getString("table")).setFilterCriteria(populateFilter(dataSourceFilter)).setSortOrder(dataSourceSort).setSkipRecordCount(false).build();

        final FetchOperation fetchOp = nateService.createFetchOperation(nwContext, fetchSpec);
        try (final ResultSet resultSet = fetchOp.execute()) {
            if (resultSet.getTotalRecordCount() < 1) {
                throw new NwComposableReportRuntimeException(ComposableReportErrorCode.EMPTY_DRIVER_DOC_RESULT_SET);
            }
            // All matching rows are loaded into memory; their order follows the requested sort.
            while (resultSet.hasNext()) {
                driverDocs.add(resultSet.next().getDataDocument());
            }

            return driverDocs;
        }
    }

    private @NonNull Document populateFilter(Document dataSourceFilter) {
        return populateFilter(dataSourceFilter, null);
    }

    /**
     * Copies the filter through a JSON round trip so the caller's document is left unchanged. Each
     * sub-document holding a parameter or reportValue key is then replaced under its parent key by
     * the resolved value. For example, {"Status":{"parameter":"P"}} with report parameter P="Open"
     * becomes {"Status":"Open"}.
     */
    private @NonNull Document populateFilter(@Nullable Document inDataSourceFilter, @Nullable Document driverDocRecord) {
        Document dataSourceFilter = new Document();
        if (inDataSourceFilter != null) {
            dataSourceFilter = Document.parse(inDataSourceFilter.toJson());
        }
        Document composableReportParams = reportExecution.getReportParametersDoc();

        FilterVisitor.visitDocuments(dataSourceFilter, ((currentDoc, key, parentDoc) -> {
            String reference = null;
            Document referenceDoc = null;
            // If a node holds both keys, parameter takes precedence.
            if (currentDoc.containsKey("parameter")) {
                reference = currentDoc.getString("parameter");
                referenceDoc = composableReportParams;
            } else if (currentDoc.containsKey("reportValue")) {
                reference = currentDoc.getString("reportValue");
                // Null when called through the one-argument overload, so reportValue nodes are
                // left unchanged.
                referenceDoc = driverDocRecord;
            }

            // An empty reference or a missing source document leaves the node as it is.
            if (StringUtils.isNotEmpty(reference) && referenceDoc != null) {
                Object literalValue = getLiteralValueForFilter(reference, referenceDoc, currentDoc);
                // Without a parent and key there is nowhere to put the value, so the node stays in
                // place.
                if (parentDoc != null && key != null) {
                    parentDoc.put(key.getRawKey(), literalValue);
                }
            }
        }));
        return dataSourceFilter;
    }

    /**
     * Reads the data item definition to find its type, then extracts the value from the source
     * document in the shape that type stores it.
     */
    private Object getLiteralValueForFilter(String referenceName, Document referenceDoc, Document currentFilterDoc) {
        Document dataItemInfo;
        try {
            // A failed lookup is reported with the reference name.
            dataItemInfo = DataItemUtilities.readDataItem(nwContext, referenceName, nwContext.getLifecycle());
        } catch (NwSysDataAccessException ex) {
            throw new NwComposableReportRuntimeException(ex, ComposableReportErrorCode.ERROR_READING_DATA_ITEM_IN_FILTER, referenceName);
        }
        DataItemType type = DataItemType.getEnum(dataItemInfo.getString("DataItemType"));

        Object literalValue;
        switch (type) {
            case TableLookup:
                // With no subField the raw stored value is used; with one, the related table row
                // is fetched and that field is returned.
                String subField = currentFilterDoc.get("subField", "");
                if (StringUtils.isEmpty(subField)) {
                    literalValue = referenceDoc.getString(referenceName);
                } else {
                    literalValue = getTableLookupValue(nwContext, dataItemInfo.getString("RelatedTableSchema"), referenceDoc.getString(referenceName), referenceName, subField);
                }
                break;
            case Address:
                // Compound types store a sub-document. For example, {"reportValue":"Addr"} with no
                // subField yields the AddressFull field of the row's Addr document.
                subField = currentFilterDoc.get("subField", "AddressFull");
                literalValue = referenceDoc.get(referenceName, Document.class).get(subField);
                break;
            case Name:
                subField = currentFilterDoc.get("subField", "NameNameInverted");
                literalValue = referenceDoc.get(referenceName, Document.class).get(subField);
                break;
            case Currency:
                subField = currentFilterDoc.get("subField", "CurrencyValue");
                literalValue = referenceDoc.get(referenceName, Document.class).get(subField);
                break;
            case ZnwWorkflowInstance:
                subField = currentFilterDoc.get("subField", "WorkflowCurrentState");
                literalValue = referenceDoc.get(referenceName, Document.class).get(subField);
                break;
            default:
                // Every other type is used as stored.
                literalValue = referenceDoc.get(referenceName);
                break;
        }
        return literalValue;
    }

    /**
     * Fetches the related row by nwId and returns the requested field of the first match; no match
     * raises an error naming the reference.
     */
    private static Object getTableLookupValue(NwContext nwContext, String schemaName, String nwId, String parameterReference, String subField) {
        final FetchSpecification fetchSpec = new FetchSpecification.Builder().setTable(schemaName).setFilterCriteria(new Document("nwId", nwId)).build();
        final FetchOperation fetchOp = NateService.getService().createFetchOperation(nwContext, fetchSpec);
        try (final ResultSet resultSet = fetchOp.execute()) {
            if (resultSet.hasNext()) {
                return resultSet.next().getDataDocument().get(subField);
            } else {
                throw new NwComposableReportRuntimeException(ComposableReportErrorCode.ERROR_FETCHING_TL_VALUE_FOR_FILTER, parameterReference);
            }
        } catch (NwException ex) {
            throw new NwComposableReportRuntimeException(ex, ComposableReportErrorCode.ERROR_FETCHING_TL_VALUE_FOR_FILTER, parameterReference);
        }
    }

    private void executePreRunLogicBlock(NwContext nwContext) throws NwException {
        // The stop check returns true as soon as the job status is no longer PROCESSING; progress
        // text is forwarded to the job context.
        reportExecution = ReportDataLogicBlockHandler.processReportDataLogicBlock(nwContext, reportExecution, () -> !checkContext(), progress -> getJobContext().setProgress(progress));
    }

    /**
     * Returns true if we should continue running later steps
     */
    private boolean checkContext() {
        return getJobContext().getStatus() == BatchJobStatus.PROCESSING;
    }

    /**
     * Builds a request with notifications off, the one locale and the composed report's formats,
     * then inserts the execution and queues an EXECUTE_REPORT step for it. The new execution id is
     * returned.
     */
    private @NonNull String queueDependentReport(ComposableSectionElementReport reportElement, Document driverDoc, String languageTag, List<String> outputTypes) throws NwException {
        final Document reportExecReqBuilderDoc = new Document()
                .append("ReportParameters", createDependentReportParams(reportElement, driverDoc))
                .append("ReportName", reportElement.getReportName())
                .append("ShowNotifications", false)
                .append("ReportLocales", List.of(languageTag))
                .append("ReportExportFormats", outputTypes);
        final ReportExecRequest req = NwDataUtils.documentToObject(ReportExecRequestBuilder.class, reportExecReqBuilderDoc).build();
        String dependentReportExecutionId;
        try {
            final ReportExecutionBase dependentReportExecution = ReportExecutionBase.insertReportExecution(nwContext, req);
            dependentReportExecutionId = dependentReportExecution.getReportExecutionId();
        } catch (NwException ex) {
            // An insert failure is wrapped in the runtime exception, which aborts resolver
            // building in initialize.
            throw new NwComposableReportRuntimeException(ex, ComposableReportErrorCode.ERROR_INSERTING_DEPENDENT_REPORT_EXECUTION);
        }

        final BatchStepParameters stepParameters = new ReportBatchStepParameters(dependentReportExecutionId);
        getJobContext().addStep(BatchStepType.EXECUTE_REPORT, stepParameters);

        return dependentReportExecutionId;
    }

    /**
     * Maps each input name to a value: field inputs read the driver row, parameter inputs read the
     * composable report's parameters, and staticText uses the literal value.
     */
    private Document createDependentReportParams(ComposableSectionElementReport reportElement, Document driverDoc) {
        Document composableReportParams = reportExecution.getReportParametersDoc();
        Document dependentReportParams = new Document();
        for (Document input : reportElement.getInputs()) {
            String inputName = input.getString("inputName");
            Document inputValue = input.get("inputValue", Document.class);
            Object parameterValue = null;
            if (inputValue != null) {
                switch(input.getString("inputType")) {
                    case "field":
                        parameterValue = driverDoc.get(inputValue.getString("reference"));
                        break;
                    case "parameter":
                        parameterValue = composableReportParams.get(inputValue.getString("reference"));
                        break;
                    case "staticText":
                        parameterValue = inputValue.getString("value");
                        break;
                    default:
                        break;
                }
            }
            // A missing inputValue or an unknown input type still stores the key with a null
            // value.
            dependentReportParams.put(inputName, parameterValue);
        }
        return dependentReportParams;
    }

    /**
     * Zero or several locales throw, with the count as detail; for example, ["en-US","fr-FR"]
     * fails with "2".
     */
    private static String resolveReportLocale(List<String> reportLocales) {
        if (reportLocales.size() != 1) {
            throw new NwComposableReportRuntimeException(ComposableReportErrorCode.ERROR_RESOLVING_LOCALE, String.valueOf(reportLocales.size()));
        }

        return reportLocales.get(0);
    }

    /**
     * Takes page.outputFormats when it is a non-empty list of strings and falls back to PDF
     * otherwise. For example, ["HTML"] becomes ["HTML","PDF"] and a missing list becomes ["PDF"],
     * while ["XLSX"] stays unchanged and yields no PDF.
     */
    private @NonNull List<String> getReportOutputTypes() {
        List<String> outputTypes = new ArrayList<>();
        Document json = params.getComposableReportJson();
        if (json.containsKey("page")) {
            Document page = json.get("page", Document.class);
            if (page.containsKey("outputFormats") && CollectionUtils.isNotEmpty(NwDocumentUtils.safeTypeList(page.get("outputFormats"), String.class))) {
                outputTypes = NwDocumentUtils.safeTypeList(page.get("outputFormats"), String.class);
            }
        }
        if (outputTypes.isEmpty() || (outputTypes.contains(ReportOutputType.HTML.toString()) && !outputTypes.contains(ReportOutputType.PDF.toString()))) {
            outputTypes.add(ReportOutputType.PDF.toString());
        }

        return outputTypes;
    }

    /**
     * Queued only when the original request defined a success event.
     */
    private void queueSuccessEvent() {
        Optional.ofNullable(reportExecution.getReportExecRequest().getSuccessEvent())
                .ifPresent(event -> {
                    NwServerLogger.debug(() -> "ReportExecution [" + reportExecutionId + "] succeeded, sending event [" + event.getName() + "]");
                    queueEvent(event);
                });
    }

    /**
     * Queued only when the original request defined a fail event.
     */
    private void queueFailEvent() {
        Optional.ofNullable(reportExecution.getReportExecRequest().getFailEvent())
                .ifPresent(event -> {
                    NwServerLogger.debug(() -> "ReportExecution [" + reportExecutionId + "] failed, sending event [" + event.getName() + "]");
                    queueEvent(event);
                });
    }

    /**
     * Stamps the execution id into the payload when one exists. A queueing failure is logged and
     * recorded as a job error instead of failing the job.
     */
    private void queueEvent(@NonNull BusinessEvent event) {
        Optional.ofNullable(event.getPayload())
                .ifPresent(doc -> doc.put("ReportExecutionId", reportExecutionId));
        try {
            BusinessEventService.getService().queueBusinessEvent(nwContext, event);
        } catch (NwRuntimeException e) {
            final String eventErrorMessage = ComposableReportErrorCode.ERROR_QUEUEING_BUSINESS_EVENT.getErrorMessage(nwContext.getLocale(), event.getName());
            NwServerLogger.warning(() -> eventErrorMessage, e);
            getJobContext().addError(new ComposableReportBatchJobError(eventErrorMessage, e, null));
        }
    }

    private void executeReportWorkflowTransition(boolean reportSuccess) {
        if (reportExecution != null) {
            String businessDataTable = reportExecution.getPostProcessingTable();
            String businessDataNwId = reportExecution.getPostProcessingNwId();
            // The transition runs only when both the table and the record id are non-empty.
            if (!StringUtils.isAnyEmpty(businessDataTable, businessDataNwId)) {
                WorkflowReportTransition.executeReportTransition(nwContext, businessDataTable, businessDataNwId, reportExecutionId, reportSuccess);
            }
        }
    }

    /**
     * Does nothing if the execution was never loaded. Otherwise it stores FAILURE with the
     * message, runs the workflow transition as unsuccessful, queues the fail event, sends a
     * notification whose payload holds the status and id, and commits.
     */
    private void handleError(String errorMessage) throws NwException {
        if (reportExecution != null) {
            final ReportExecution.ReportExecutionBuilder execBuilder = new ReportExecution.ReportExecutionBuilder();
            execBuilder.setPatchMode(true).setReportExecutionStatus(ReportExecutionStatus.FAILURE).setErrorMessage(errorMessage);
            reportExecution = reportExecution.updateStatus(execBuilder.build(), nwContext);
            executeReportWorkflowTransition(false);
            queueFailEvent();
            final Document payload = new Document("ReportExecutionStatus", reportExecution.getReportExecutionStatus().toString()).append("ReportExecutionId", reportExecution.getReportExecutionId());
            ReportExecution.sendNotification(nwContext, nwContext.getZoneData().getClientURL(), reportExecution, ReportingConstants.NotificationPrefix.FAILED.toString(), payload.toJson());
            nwContext.commit();
        }
    }
}
