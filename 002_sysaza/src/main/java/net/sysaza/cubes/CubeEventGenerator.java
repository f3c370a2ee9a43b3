package net.sysaza.cubes;

import java.util.List;

import net.sysaza.cubes.model.Cube;
import net.sysaza.cubes.model.CubeDataSource;
import net.sysaza.cubes.model.CubeEventTriggerType;
import net.sysaza.cubes.model.CubeRecords;
import net.sysaza.cubes.model.lookups.CubeEventTransactionType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Generates the cube events of one change to a source record: for each targeted cube fed by the
 * record's table, one event row in the cube's decisional data (in the primary data source store):
 * a workflow transition goes to the cube's transitional table when it has one, every other event
 * to its continuous table. The rows are written in the context's transaction; the caller commits.
 */
public class CubeEventGenerator {

    private NwContext nwCtx;
    private CubeEventTransactionType transactionType;
    private CubeEventTriggerType triggerType = CubeEventTriggerType.MUTATION;
    private String dataTable;
    private Document originalData;
    private Document updatedData;
    private Document workflow;
    private boolean transition;
    private List<String> targetedCubes = List.of();
    private int generatedEvents;

    private CubeEventGenerator() {
    }

    public static CubeEventGenerator create() {
        return new CubeEventGenerator();
    }

    public CubeEventGenerator setContext(NwContext nwCtx) {
        this.nwCtx = nwCtx;
        return this;
    }

    public CubeEventGenerator setTransactionType(CubeEventTransactionType transactionType) {
        this.transactionType = transactionType;
        return this;
    }

    public CubeEventGenerator setTriggerType(CubeEventTriggerType triggerType) {
        this.triggerType = triggerType;
        return this;
    }

    public CubeEventGenerator setDataTable(String dataTable) {
        this.dataTable = dataTable;
        return this;
    }

    public CubeEventGenerator setOriginalData(Document originalData) {
        this.originalData = originalData;
        return this;
    }

    public CubeEventGenerator setUpdatedData(Document updatedData) {
        this.updatedData = updatedData;
        return this;
    }

    /**
     * A workflow transition from one state to another; the event is a WORKFLOW_TRANSITION.
     */
    public CubeEventGenerator setWorkflowTransition(String fromState, String fromStateType, String toState, String toStateType) {
        this.workflow = new Document("FromState", fromState).append("FromStateType", fromStateType)
            .append("ToState", toState).append("ToStateType", toStateType);
        this.triggerType = CubeEventTriggerType.WORKFLOW_TRANSITION;
        this.transition = true;
        return this;
    }

    /**
     * The record's current workflow state.
     */
    public CubeEventGenerator setWorkflowInstance(String currentState, String currentStateType) {
        this.workflow = new Document("WorkflowCurrentState", currentState).append("WorkflowCurrentStateType", currentStateType);
        this.transition = false;
        return this;
    }

    /**
     * Only these cubes get the events.
     */
    public CubeEventGenerator setSpecificTargetedCubes(List<String> cubes) {
        this.targetedCubes = cubes;
        return this;
    }

    public CubeEventGenerator generate() throws NwException {
        Document record = updatedData != null ? updatedData : originalData;
        for (String cubeName : targetedCubes) {
            Cube cube = Cube.loadViaName(nwCtx, cubeName);
            if (cube.getPrimaryDataSources().stream().noneMatch(source -> StringUtils.equals(dataTable, source.getTable()))) {
                continue;
            }
            String table = transition && StringUtils.isNotEmpty(cube.getTransitionalTableName())
                ? cube.getTransitionalTableName() : cube.getContinuousTableName();
            Document event = new Document("Cube", cubeName)
                .append("TransactionType", transactionType == null ? null : transactionType.name())
                .append("TriggerType", triggerType.name())
                .append("DataTable", dataTable)
                .append("RecordId", record == null ? null : record.getString("nwId"))
                .append("EventDate", NwDateUtils.toISODateTimeNow())
                .append("Workflow", workflow)
                .append("OriginalData", originalData)
                .append("UpdatedData", updatedData);
            // Not closed here: closing would roll back the row before the caller commits the context.
            NwDbConnection connection = NwDbConnection.getConnection(nwCtx, CubeDataSource.PRIMARY_DATA_SRC_BDM_TYPE);
            CubeRecords.save(connection, table, event);
            generatedEvents++;
        }
        return this;
    }

    public boolean generatedAtLeastOneCubeEvent() {
        return generatedEvents > 0;
    }
}
