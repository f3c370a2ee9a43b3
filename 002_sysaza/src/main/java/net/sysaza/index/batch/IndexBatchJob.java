/*
 * Rebuilds the metadata search index as a serial batch job. It first wipes the index when the
 * parameters ask for it. Then, for each metadata type in the parameters, it streams that type's
 * live records from the type's table and passes every record to the index service. Progress text
 * is updated once per type from a counter field, and the job context is checked after each record
 * so that a stop request ends the work. The outcome is stored on the job context as a status plus
 * a results object, which the notification getters later read back.
 */
package net.sysaza.index.batch;

import java.util.HashMap;
import java.util.Map;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobStatus;
import net.sysaza.batch.NotificationStatus;
import net.sysaza.batch.SerialBatchJob;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.index.api.MetadataIndexService;
import net.sysaza.metadata.catalog.MetadataTypeInfo;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwSysDBException;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class IndexBatchJob extends SerialBatchJob {

  private final IndexBatchJobParameters parameters;

  /**
   * Fixed at construction from the size of the parameter type list; typesSeen counts types already
   * announced, so the first progress message reads "Indexed 0 / N".
   */
  private final int typeCount;
  private int typesSeen;

  IndexBatchJob(@NonNull BatchJobContext jobContext) {
    super(jobContext);
    parameters = jobContext.getParameters();
    typeCount = parameters.getTypes().size();
    typesSeen = 0;
  }

  public void execute(@NonNull NwContext nwContext) throws NwException {
    BatchJobContext jobContext = getJobContext();
    BatchJobStatus jobStatus;
    IndexBatchJobResults jobResults = IndexBatchJobResults.fromParameters(parameters);
    MetadataIndexService index = MetadataIndexService.getService();

    // The clear runs outside the try, so an exception from deleteAll leaves execute without
    // setting any status or results.
    if (parameters.getClear()) {
      index.deleteAll(nwContext);
    }

    try {
      // Shared across all types: once it turns false, the inner loop ends at once for every later
      // type, though each later type still gets a progress update and an opened query.
      boolean continueJob = true;

      for (MetadataTypeInfo currentType : parameters.getTypes()) {
        updateProgress(currentType.getPluralName());
        String currentTable = currentType.getTableName();
        String currentTableNameField = currentType.getUniqueKey();

        // Find any matching data
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwContext, currentTable);
        BdmType bdmType = bdm.getBdmType();
        Map<String, NwDataFieldType> fieldTypeMap = buildFieldTypeMap(bdm);
        // Restricts the query to live records and, when a tenant is set, to that tenant.
        Document queryDoc = buildQueryDoc();

        // Try-with-resources closes the result set and then the connection after each type, also
        // when an exception escapes; the builder's own tenancy and Nate handling are switched off
        // and filtering comes only from queryDoc.
        try (
          NwDbConnection conn = NwDbConnection.getConnection(nwContext, bdmType);
          NwDbQueryResultSet resultSet
              = new NwDbQueryStatementLowLevelBuilder(nwContext,
                  new NwDbTableTypeEntry(currentTable, bdmType))
                      .setSkipTenancy(true)
                      .setSkipNateProcessing(true)
                      .setStreamMode(true)
                      .setFilterCriteria(queryDoc)
                      .setFieldTypeMap(fieldTypeMap)
                      .setStreamMode(true)
                      .build()
                      .execute(conn);
        ) {
          while (continueJob && resultSet.hasNext()) {
            Document doc = resultSet.next();

            try {
              // A duplicate key error only skips this record; any other runtime error is rethrown
              // by handleExceptions and reaches the outer catch, failing the whole job.
              index.analyzeFromDoc(nwContext, currentTable, currentTableNameField, doc);
            } catch (NwRuntimeException ex) {
              handleExceptions(ex);
            }
            // Checked after every record, so a stop takes effect between records rather than only
            // between types.
            continueJob = checkJobContext();
          }
        }

      }

      // A loop that ended early is reported as STOPPED with a WARNING, and the results stay
      // INCOMPLETE.
      if (!continueJob) {
        jobStatus = BatchJobStatus.STOPPED;
        jobResults.setNotificationStatus(NotificationStatus.WARNING);
      } else {
        jobStatus = BatchJobStatus.SUCCESS;
        jobResults.markComplete();
        jobResults.setNotificationStatus(NotificationStatus.SUCCESS);
      }
    } catch (Exception ex) {
      // An exception raised while the context still allows the job to run is a FAILED job with an
      // error entry; one raised after it no longer does is reported as STOPPED instead.
      if (checkJobContext()) {
        jobStatus = BatchJobStatus.FAILED;
        jobResults.setNotificationStatus(NotificationStatus.FAILED);
        jobContext.addError(new IndexBatchJobError(ex.getLocalizedMessage()));
      } else {
        jobStatus = BatchJobStatus.STOPPED;
        jobResults.setNotificationStatus(NotificationStatus.WARNING);
      }

      jobContext.setProgress("Indexing Incomplete");
    }

    // Both the normal path and the catch path reach these two calls, so status and results are
    // always stored unless the clear step threw.
    jobContext.setStatus(jobStatus);
    jobContext.setJobResults(jobResults);
  }

  /**
   * Lets only DUPLICATE_KEY runtime errors through silently; every other error code is rethrown
   * unchanged.
   */
  private static void handleExceptions(NwRuntimeException ex) {
    if (!NwSysDBException.ErrorCode.DUPLICATE_KEY.equals(ex.getErrorCode())) {
      throw ex;
    }
  }

  /**
   * With three types, the second call sets "Indexed 1 / 3 supported metadata types, Currently:
   * <name>" and then raises typesSeen to 2.
   */
  private void updateProgress(String name) {
    String countMessage = String.format(
        "Indexed %1$d / %2$d supported metadata types, ",
        typesSeen,
        typeCount
    );
    String currentMessage = String.format("Currently: %1$s", name);

    getJobContext().setProgress(countMessage + currentMessage);
    typesSeen++;
  }

  /**
   * With tenant "t1" this yields {nwNateId: LIVE_NATE_ID, nwTenantStripe: "t1"}; with no tenant,
   * only the nwNateId condition remains.
   */
  private Document buildQueryDoc() {
    Document queryDoc = new Document("nwNateId", NateRecordType.LIVE_NATE_ID);
    if (parameters.getTenant() != null) {
      queryDoc.put("nwTenantStripe", parameters.getTenant());
    }

    return queryDoc;
  }

  /**
   * Lists the fields read from each record and their types: two ID fields always, SystemGroup and
   * ProductModule only when the table's dictionary has them, two status fields only for
   * TENANTCORE, and the tenant field only when filtering on it.
   */
  private Map<String, NwDataFieldType> buildFieldTypeMap(BdmProcessor bdm) {
    Map<String, NwDataFieldType> fieldTypeMap = new HashMap<>();

    // All queries are fetching these fields
    fieldTypeMap.put("nwId", NwDataFieldType.ID);
    fieldTypeMap.put("nwNateId", NwDataFieldType.ID);

    if (bdm.getDictItems().containsKey("SystemGroup")) {
      fieldTypeMap.put("SystemGroup", NwDataFieldType.TEXT);
    }
    if (bdm.getDictItems().containsKey("ProductModule")) {
      fieldTypeMap.put("ProductModule", NwDataFieldType.TEXT);
    }

    // Only read these fields in the Tenant Core
    if (bdm.getBdmType() == BdmType.TENANTCORE) {
      fieldTypeMap.put("Lifecycle", NwDataFieldType.TEXT);
      fieldTypeMap.put("ObjectStatus", NwDataFieldType.TEXT);
    }

    // Apply Tenant filtering if necessary
    if (parameters.getTenant() != null) {
      fieldTypeMap.put("nwTenantStripe", NwDataFieldType.TEXT);
    }

    return fieldTypeMap;
  }

  /**
   * Returns an empty string until results have been stored on the job context.
   */
  public @NonNull String getNotificationMessage(@NonNull NwContext nwContext) {
    IndexBatchJobResults results = (IndexBatchJobResults) getJobContext().getJobResults();

    return (results == null) ? "" : results.getNotificationMessage();
  }

  @Override
  public @NonNull String getNotificationDetails(@NonNull NwContext nwContext) {
    IndexBatchJobResults results = (IndexBatchJobResults) getJobContext().getJobResults();

    return (results == null) ? "" : results.getNotificationDetails();
  }

  public @NonNull NotificationStatus getNotificationStatus() {
    IndexBatchJobResults results = (IndexBatchJobResults) getJobContext().getJobResults();
    NotificationStatus notificationStatus =
        (results == null) ? null : results.getNotificationStatus();

    return (notificationStatus == null) ? NotificationStatus.FAILED : notificationStatus;
  }
}
