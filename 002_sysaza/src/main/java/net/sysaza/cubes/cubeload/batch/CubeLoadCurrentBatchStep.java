/*
 * Replays the current state of one batch of records as cube insert events. The constructor takes
 * the table, nwIds, cube name and load type from the step parameters. execute opens one primary
 * data source connection, looks up each nwId in turn and hands the row to either the mutation or
 * the workflow event path. Each event targets only this step's cube and is committed through the
 * user context as soon as at least one event is produced.
 */
package net.sysaza.cubes.cubeload.batch;

import java.util.List;
import java.util.Map;

import net.sysaza.batch.AbstractBatchStep;
import net.sysaza.batch.BatchJobStatus;
import net.sysaza.batch.BatchStepContext;
import net.sysaza.cubes.CubeEventGenerator;
import net.sysaza.cubes.model.CubeDataSource;
import net.sysaza.cubes.model.CubeEventTriggerType;
import net.sysaza.cubes.model.lookups.CubeEventTransactionType;
import net.sysaza.cubes.model.lookups.CubeLoaderActionType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A class that implements a Batch Step that generates cube events for the current records of a
 * Primary Data Source.
 */
public class CubeLoadCurrentBatchStep extends AbstractBatchStep {
    private final BatchStepContext batchStepContext;
    /**
     * Ids queued by initialize: at most 500 per step, all from the single table below.
     */
    private final List<String> nwIds;
    private final String table;
    /**
     * Single-element list, so generated events are limited to the cube named in the parameters.
     */
    private final List<String> cubeList;
    private final CubeLoaderActionType actionType;

    /**
     * Constructor. Initializes the fields with data from the supplied step context (intended for
     * automatic instantiation by the Batch Job).
     *
     * @param inBatchStepContext The Step Context of this Batch Step containing the parameter values
     *                           for execution.
     */
    CubeLoadCurrentBatchStep(final @NonNull BatchStepContext inBatchStepContext) {
        super(inBatchStepContext);
        batchStepContext = inBatchStepContext;
        CubeLoadBatchStepParameters params =
                inBatchStepContext.getParameters();
        nwIds = params.getNwIds();
        table = params.getTable();
        String cubeName = params.getCube();
        cubeList = List.of(cubeName);
        actionType = params.getLoadType();
    }

    /**
     * An exception on any record stops the loop and propagates, so SUCCESS is not set. Events
     * already committed for earlier ids were committed before the failure.
     */
    public void execute(final @NonNull NwContext nwUserContext) throws NwException {
        // Create our connection to our current system
        try (NwDbConnection connection = NwDbConnection.getConnection(nwUserContext,
                CubeDataSource.PRIMARY_DATA_SRC_BDM_TYPE)) {
            List<String> sortOrder = List.of("nwCreatedDate");
            for (String nwId : nwIds) {
                Document filterCriteria = new Document("nwId", nwId);
                // Fetches at most one row per nwId, requested for update; if the id matched more
                // than one row, the sort on nwCreatedDate decides which one is returned.
                NwDbQueryStatement query =
                        new NwDbQueryStatementLowLevelBuilder(nwUserContext, Map.entry(table,
                                CubeDataSource.PRIMARY_DATA_SRC_BDM_TYPE))
                                .setFilterCriteria(filterCriteria).setFieldTypeMap(
                                Map.of("nwId", NwDataFieldType.ID, "nwCreatedDate",
                                        NwDataFieldType.DATETIME)).setSortOrder(sortOrder)
                                .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO).setForUpdate(true)
                                .setStreamMode(true).build();
                try (NwDbQueryResultSet resultSet = query.execute(connection)) {
                    // An id with no matching row, for example one removed after initialize queued
                    // it, is skipped without an event.
                    if (resultSet.hasNext()) {
                        Document currentRecord = resultSet.next();
                        // Only ENABLE_CURR_LOAD_MUTATION takes the mutation path; every other type
                        // reaching this step, ENABLE_CURR_LOAD_MULTI included, takes the workflow
                        // path.
                        if (actionType == CubeLoaderActionType.ENABLE_CURR_LOAD_MUTATION) {
                            generateMutationCubeEvent(nwUserContext, currentRecord);
                        }
                        else {
                            generateWorkflowCubeEvent(nwUserContext, currentRecord);
                        }
                    }
                }
            }
        }
        // Reached only after every id has been processed without an exception.
        batchStepContext.setStatus(BatchJobStatus.SUCCESS);
    }

    private void generateMutationCubeEvent(NwContext nwCtx, Document record) throws NwException {
        CubeEventGenerator generator = CubeEventGenerator.create().setContext(nwCtx)
                .setTransactionType(CubeEventTransactionType.INSERT)
                .setTriggerType(CubeEventTriggerType.MUTATION).setDataTable(table)
                .setUpdatedData(record).setSpecificTargetedCubes(cubeList).generate();
        // Commits only when something was generated, so a record that the targeted cube does not
        // pick up leads to no commit.
        if (generator.generatedAtLeastOneCubeEvent()) {
            nwCtx.commit();
        }
    }

    private void generateWorkflowCubeEvent(NwContext nwCtx, Document record) throws NwException {
        Document workflowInstance = record.get("znwWorkflowInstance", Document.class);
        // Records without a workflow instance, or with a missing or empty current state or state
        // type, produce no event; StringUtils.isNotEmpty treats null and "" alike.
        if ((workflowInstance != null) && StringUtils.isNotEmpty(
                workflowInstance.getString("WorkflowCurrentState")) && StringUtils.isNotEmpty(
                workflowInstance.getString("WorkflowCurrentStateType"))) {
            String currentState = workflowInstance.getString("WorkflowCurrentState");
            String currentStateType = workflowInstance.getString("WorkflowCurrentStateType");
            // Generate a Cube Event with the Workflow Data using the Current Record
            CubeEventGenerator generator = CubeEventGenerator.create().setContext(nwCtx)
                    .setTransactionType(CubeEventTransactionType.INSERT)
                    .setTriggerType(CubeEventTriggerType.WORKFLOW_TRANSITION).setDataTable(table)
                    .setUpdatedData(record)
                    .setWorkflowInstance(currentState, currentStateType)
                    .setSpecificTargetedCubes(cubeList).generate();
            // Same rule as the mutation path: commit only when at least one event was produced.
            if (generator.generatedAtLeastOneCubeEvent()) {
                nwCtx.commit();
            }
        }
    }
}
