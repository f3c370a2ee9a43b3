/*
 * Runs one template instantiation as a serial batch job: it loads the application's metadata
 * document by name, reads the template record's name from that application's table, and hands both
 * to the copy service to create the new record. The parameters are read from the job context once,
 * in the constructor, and are then changed during execution. They first receive the template name
 * and then the copy results, so the summary and notification text show whichever stage was
 * reached. Any NwException becomes a single job error holding flattened messages plus a FAILED
 * status. After the try block the context is committed.
 */
package net.sysaza.templates.batch;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobStatus;
import net.sysaza.batch.NotificationStatus;
import net.sysaza.batch.SerialBatchJob;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.copyservice.CopyService;
import net.sysaza.dataaccess.copyservice.TemplateInstantiationResults;
import net.sysaza.dataaccess.copyservice.exceptions.NwAppCopyException;
import net.sysaza.dataaccess.nate.FetchOperation;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.ShareableLinkBuilder;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class InstantiateTemplateBatchJob extends SerialBatchJob {

    private final BatchJobContext jobContext;
    private final InstantiateTemplateBatchJobParameters params;

    /**
     * Instantiate from {@link InstantiateTemplateBatchJobFactory}.
     */
    public InstantiateTemplateBatchJob(@NonNull BatchJobContext jobContext) {
        super(jobContext);

        this.jobContext = jobContext;
        this.params = jobContext.getParameters();
    }

    @Override
    public void execute(@NonNull NwContext nwCtx) throws NwException {
        String templateNwId = params.getTemplateNwId();
        String appName = params.getAppName();

        try {
            Document appDoc = fetchAppDoc(nwCtx, appName);
            String templateName = retrieveTemplateName(nwCtx, appDoc, templateNwId);
            // The name is stored before the copy runs, so the summary set here, and any failure
            // after it, show the real template name instead of the placeholder.
            params.setTemplateName(templateName);
            jobContext.setSummary(params.getSummary(nwCtx));

            CopyService copy = CopyService.getService();
            TemplateInstantiationResults templateInstantiationResults = copy.copyForRecurringTemplates(nwCtx, templateNwId, appName, appDoc);

            // Overwrites the template name with the one reported by the copy, and records the main
            // table, the detail tables and the new record id in the parameters.
            params.updateParameters(templateInstantiationResults);
            jobContext.setStatus(BatchJobStatus.SUCCESS);

        } catch (NwException e) {
            // Each formatted message is reduced to its text followed by its details document,
            // using getImportantErrorInfo.
            List<String> errorMessages = e.getErrorMessages().stream().map(InstantiateTemplateBatchJob::getImportantErrorInfo)
                    .collect(Collectors.toList());

            // Walks the cause chain to its root and adds one entry per cause; a cause with no
            // message contributes its toString. For example, e wrapping A wrapping B adds A's
            // entry and then B's.
            Throwable err = e;
            while (err.getCause() != null) {
                err = err.getCause();
                errorMessages.add(err.getMessage() != null ? err.getMessage() : err.toString());
            }

            jobContext.addError(new InstantiateTemplateBatchJobError(errorMessages));
            jobContext.setStatus(BatchJobStatus.FAILED);
        }

        // Sits outside the try, so the SUCCESS or FAILED status and any recorded error are
        // committed whichever branch ran; an exception that is not an NwException leaves the
        // method before this line.
        nwCtx.commit();
    }

    /**
     * Fetches the Applications Document of the given Application.
     */
    private static Document fetchAppDoc(NwContext nwCtx, String appName) throws NwAppCopyException {
        try(MetadataQuery query = new MetadataQuery()) {
            // Queries the Applications metadata in the tenant core store for the row whose
            // ApplicationName equals appName, declaring ApplicationName and Lifecycle as text
            // fields.
            query.loadSingleData(
                    nwCtx,
                    nwCtx.getLifecycle(),
                    "Applications", "ApplicationName", appName,
                    BdmType.TENANTCORE,
                    Map.of(
                            "ApplicationName", NwDataFieldType.TEXT,
                            "Lifecycle", NwDataFieldType.TEXT
                    )
            );

            // Only the first match is returned; no match raises COPY_FETCH_ERROR with the name
            // that was looked up.
            if(query.hasNext()) {
                return query.getNextDocument();
            } else {
                throw new NwAppCopyException(NwAppCopyException.ErrorCode.COPY_FETCH_ERROR, "ApplicationName", appName);
            }
        } catch (NwException e) {
            // Query failures are rewrapped as SINGLE_DATA_RECORD_ERROR with the original as cause,
            // which execute then lists through its cause walk.
            throw new NwAppCopyException(e, NwAppCopyException.ErrorCode.SINGLE_DATA_RECORD_ERROR);
        }
    }

    /**
     * Fetches the template record from the record's id and application/table and returns the template's name.
     */
    private static String retrieveTemplateName(NwContext nwCtx, Document appDoc, String templateNwId) throws NwException {
        // When the application document has no TableSchema, the fetch runs against an empty table
        // name.
        String tableName = appDoc.get("TableSchema", "");

        FetchOperation fetch = NateService
                .getService()
                .createIdentityFetchOperation(
                        nwCtx,
                        tableName,
                        templateNwId,
                        null,
                        true
                );

        NateRecord templateRecord;
        try(ResultSet resultSet = fetch.execute()) {
            // Exactly one row is accepted: none raises MISSING_RECORD_ERROR, and a second row
            // raises MULTIPLE_RECORD_ERROR.
            if(!resultSet.hasNext()) {
                throw new NwAppCopyException(NwAppCopyException.ErrorCode.MISSING_RECORD_ERROR, templateNwId);
            }

            templateRecord = resultSet.next();

            if(resultSet.hasNext()) {
                throw new NwAppCopyException(NwAppCopyException.ErrorCode.MULTIPLE_RECORD_ERROR, templateNwId);
            }
        } catch (NwException e) {
            // Failures are rewrapped with the template id, so the job error names the record that
            // could not be read.
            throw new NwAppCopyException(e, NwAppCopyException.ErrorCode.NATE_FETCH_ERROR, templateNwId);
        }

        // The name sits in the nested TemplateRecordInformation subdocument of the record's data.
        return templateRecord.getDataDocument()
                .get("TemplateRecordInformation", Document.class)
                .getString("TemplateName");
    }

    /**
     * Parses an error message for important information like the error itself and its details.
     */
    private static String getImportantErrorInfo(FormattedErrorMessage error) {
        // Produces "message, details", where details is the error-details object converted to a
        // document. With no details the text ends in ", ": message "Copy failed" gives "Copy
        // failed, ".
        StringBuilder errorInfo = new StringBuilder();

        errorInfo.append(error.getErrorMessage());
        errorInfo.append(", ");

        try {
            if(error.getErrorDetails() != null) {
                Document errorDetailsDoc = NwDataUtils.objectToDocument(error.getErrorDetails());
                errorInfo.append(errorDetailsDoc);
            }
        } catch (NwSysDataUtilsException ignore) {
            // A details object that cannot be converted is replaced by a fixed placeholder, so
            // building the error text does not itself fail.
            errorInfo.append("[Cannot find logic block error stack trace]");
        }

        return errorInfo.toString();
    }


    @Override
    public @NonNull String getNotificationMessage(@NonNull NwContext nwContext) {
        return params.getSummary(nwContext);
    }

    @Override
    public @NonNull NotificationStatus getNotificationStatus() {
        // Any status other than SUCCESS, including an unset one, reports FAILED.
        return jobContext.getStatus() == BatchJobStatus.SUCCESS ?
                NotificationStatus.SUCCESS : NotificationStatus.FAILED;
    }

    @Override
    public String getNotificationLink(@NonNull NwContext nwCtx) {
        // Points at this job's detail page under the Jobs menu, keyed by the job context id.
        ShareableLinkBuilder shareableLinkBuilder = new ShareableLinkBuilder(
                nwCtx,
                jobContext.getNwId(),
                "Jobs",
                "detail"
        );
        shareableLinkBuilder.setMenuTitle("Jobs");

        try {
            return shareableLinkBuilder.buildShareableLink();
        } catch (NwException ex) {
            // A failure to build the link is only traced, and the method returns null instead of
            // throwing.
            NwServerLogger.trace(() -> "Exception from building the Instantiate Template Job shareable link: " +
                    ex.getJsonMessages(NwConstants.DEFAULT_LOCALE), ex);
            return null;
        }
    }
}
