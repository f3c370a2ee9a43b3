/*
 * Replays workflow-state history from audit records as cube events for one cube load step. For
 * each business object id in the step parameters, it streams audit records created up to the
 * cube's initialization start, oldest first, and tracks the previous state and state type. It then
 * compares the last state against the first audit record after initialization, or against the
 * current record when there is none. Events target only the step's cube, and the step is marked
 * successful once all ids are processed.
 */
package net.sysaza.cubes.cubeload.batch;

import java.util.List;
import java.util.Map;

import net.sysaza.batch.AbstractBatchStep;
import net.sysaza.batch.BatchJobStatus;
import net.sysaza.batch.BatchStepContext;
import net.sysaza.cubes.CubeEventGenerator;
import net.sysaza.cubes.model.Cube;
import net.sysaza.cubes.model.CubeDataSource;
import net.sysaza.cubes.model.lookups.CubeEventTransactionType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class CubeLoadAuditBatchStep extends AbstractBatchStep
{
  private final CubeLoadBatchStepParameters params;
  private final BatchStepContext batchStepContext;
  
  CubeLoadAuditBatchStep(@NonNull BatchStepContext inBatchStepContext)
  {
    super(inBatchStepContext);
    batchStepContext = inBatchStepContext;
    params = inBatchStepContext.getParameters();
  }
  
  public void execute(@NonNull NwContext nwUserContext) throws NwException
  {
    // One connection serves every query for every id. If event generation throws,
    // try-with-resources still closes it, but the status is never set to SUCCESS.
    try (NwDbConnection connection = NwDbConnection.getConnection(nwUserContext, CubeDataSource.PRIMARY_DATA_SRC_BDM_TYPE))
    {
      // Ascending creation date makes the replay chronological, so each record is compared with
      // the state just before it.
      List<String>     sortOrder      = List.of("nwCreatedDate");
      Cube         cube       = Cube.loadViaName(nwUserContext, params.getCube());
      // This ISO date-time string is the cut-off between the historical replay ($lte) and the
      // post-initialization lookup ($gt).
      String       cubeInitStart  = NwDateUtils.toISODateTime(cube.getActivationStatus().getInitStart());

      /*
         Iterating over the auditable Business Object identifiers and generating events for the workflow
        transitions found within the audit table, and for the first record after cube initialization.
      */
      for (String nwId : params.getNwIds())
      {
        /* Get all the audit records for the current Business Object Instance
           which are created up to cube initialization */
        Document filterCriteria = new Document("nwId", nwId).append("nwCreatedDate",
            new Document("$lte", cubeInitStart));
        // Built in stream mode without paging because it reads a business object's whole audit
        // history before initialization.
        NwDbQueryStatement query = new NwDbQueryStatementLowLevelBuilder(nwUserContext,
            Map.entry(params.getTable(), CubeDataSource.PRIMARY_DATA_SRC_BDM_TYPE)).setIsAudit(true)
            .setFilterCriteria(filterCriteria)
            .setFieldTypeMap(
                Map.of("nwId", NwDataFieldType.ID, "nwCreatedDate", NwDataFieldType.DATETIME))
            .setSortOrder(sortOrder).setStreamMode(true)
            .build();
        try (NwDbQueryResultSet resultSet = query.execute(connection))
        {
          // Empty strings mean no known prior state, so the first record with a workflow state
          // only seeds fromState and produces no event.
          String fromState = "";
          String fromStateType = "";
          while (resultSet.hasNext())
          {
            Document currentAuditRecord = resultSet.next();
            Document newWorkflowInstance = currentAuditRecord.get("znwWorkflowInstance", Document.class);
            // A record without a workflow instance, state or state type resets tracking. For
            // example, Draft, then a record with no state, then Approved yields no
            // Draft-to-Approved event.
            if (newWorkflowInstance != null
                && StringUtils.isNotEmpty(newWorkflowInstance.getString("WorkflowCurrentState"))
                && StringUtils.isNotEmpty(newWorkflowInstance.getString("WorkflowCurrentStateType")))
            {
              String toState = newWorkflowInstance.getString("WorkflowCurrentState");
              String toStateType = newWorkflowInstance.getString("WorkflowCurrentStateType");
              generateCubeEventIfNeeded(nwUserContext, fromState, fromStateType, toState, toStateType,
                  currentAuditRecord);
              fromState = toState;
              fromStateType = toStateType;
            }
            else
            {
              fromState = "";
              fromStateType = "";
            }
          }

          //  Look for the first audit record created after cube initialization.
          filterCriteria = new Document("nwId", nwId).append("nwCreatedDate",
              new Document("$gt", cubeInitStart));
          // With ascending sort and a one-row limit, this fetches the earliest audit record after
          // initialization.
          query = new NwDbQueryStatementLowLevelBuilder(nwUserContext,
              Map.entry(params.getTable(), CubeDataSource.PRIMARY_DATA_SRC_BDM_TYPE)).setIsAudit(true)
              .setFilterCriteria(filterCriteria)
              .setFieldTypeMap(
                  Map.of("nwId", NwDataFieldType.ID, "nwCreatedDate", NwDataFieldType.DATETIME))
              .setSortOrder(sortOrder).setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
              .build();
          try (NwDbQueryResultSet results = query.execute(connection))
          {
            if (results.hasNext())
            {
              Document auditRecord = results.next();
              Document newWorkflowInstance = auditRecord.get("znwWorkflowInstance", Document.class);
              if (newWorkflowInstance != null && StringUtils.isNotEmpty(newWorkflowInstance.getString("WorkflowCurrentState"))
                  && StringUtils.isNotEmpty(newWorkflowInstance.getString("WorkflowCurrentStateType")))
              {
                String toState = newWorkflowInstance.getString("WorkflowCurrentState");
                String toStateType = newWorkflowInstance.getString("WorkflowCurrentStateType");
                // fromState still holds the last valid state from the replay; if the replay ended
                // on an invalid record or found none, it is empty and no event follows.
                generateCubeEventIfNeeded(nwUserContext, fromState, fromStateType, toState, toStateType,
                    auditRecord);
              }
            }
            else
            {
              // No later audit record; compare against the current record instead.
              filterCriteria = new org.bson.Document("nwId", nwId);
              // Unlike the audit queries, this one has no setIsAudit(true), date filter or sort,
              // and takes one row matched by id alone.
              query = new NwDbQueryStatementLowLevelBuilder(nwUserContext,
                  Map.entry(params.getTable(), CubeDataSource.PRIMARY_DATA_SRC_BDM_TYPE))
                  .setFilterCriteria(filterCriteria).setFieldTypeMap(Map.of("nwId", NwDataFieldType.ID))
                  .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO).build();
              try (NwDbQueryResultSet orgResult = query.execute(connection))
              {
                if (orgResult.hasNext())
                {
                  Document record = orgResult.next();
                  Document newWorkflowInstance = record.get("znwWorkflowInstance", Document.class);
                  if (newWorkflowInstance != null && StringUtils.isNotEmpty(newWorkflowInstance.getString("WorkflowCurrentState"))
                      && StringUtils.isNotEmpty(newWorkflowInstance.getString("WorkflowCurrentStateType")))
                  {
                    String toState = newWorkflowInstance.getString("WorkflowCurrentState");
                    String toStateType = newWorkflowInstance.getString("WorkflowCurrentStateType");
                    generateCubeEventIfNeeded(nwUserContext, fromState, fromStateType, toState, toStateType, record);
                  }
                }
              }
            }
          }
        }
      }
    }
    // Update the Batch Step status.
    batchStepContext.setStatus(BatchJobStatus.SUCCESS);
  }
  
  /**
   * Generates an update event only when a prior state exists and the state or its type differs.
   * Draft/OPEN to Draft/CLOSED qualifies, Draft/OPEN to Draft/OPEN does not.
   */
  private void generateCubeEventIfNeeded(NwContext nwCtx, String fromState, String fromStateType, String toState,
      String toStateType, Document record) throws NwException
  {
    if(StringUtils.isNotEmpty(fromState) && StringUtils.isNotEmpty(fromStateType)
        && (!StringUtils.equals(fromState, toState) || !StringUtils.equals(fromStateType, toStateType)))
    {
      // The same record is passed as original and updated data, so the change is carried by the
      // workflow transition.
      CubeEventGenerator generator  = CubeEventGenerator.create()
                                                        .setContext(nwCtx)
                                                        .setTransactionType(CubeEventTransactionType.UPDATE)
                                                        .setDataTable(params.getTable())
                                                        .setOriginalData(record)
                                                        .setUpdatedData(record)
                                                        .setWorkflowTransition(fromState, fromStateType,
                                                            toState, toStateType)
                                                        .setSpecificTargetedCubes(List.of(params.getCube()))
                                                        .generate();
      if(generator.generatedAtLeastOneCubeEvent())
      {
        // Commits only when an event was generated, so events are committed per transition rather
        // than once at the end.
        nwCtx.commit();
      }
    }
  }
  
}
