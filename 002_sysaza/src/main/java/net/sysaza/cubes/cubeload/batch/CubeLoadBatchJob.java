/*
 * Splits a cube load into parallel batch steps and settles the cube's activation status when
 * loading ends. initialize loads the cube by name and streams each primary data source table
 * sorted by nwCreatedDate. It keeps the nwIds of records created no later than the cube's
 * initialization start and queues CUBE_LOAD steps of at most 500 ids each. finish marks the cube
 * READY or CORRUPT and the job SUCCESS or FAILED, and saves that status on its own connection. For
 * current-load actions it then drops the record tracking table. The job parameters supply the cube
 * name and load type that every queued step carries.
 */
package net.sysaza.cubes.cubeload.batch;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobStatus;
import net.sysaza.batch.BatchJobSteps;
import net.sysaza.batch.BatchStepType;
import net.sysaza.batch.ParallelBatchJob;
import net.sysaza.cubes.model.Cube;
import net.sysaza.cubes.model.CubeActivationStatus;
import net.sysaza.cubes.model.CubeDataSource;
import net.sysaza.cubes.model.CubeLoadFromCurrentTrackingTable;
import net.sysaza.cubes.model.lookups.CubeLoaderActionType;
import net.sysaza.cubes.model.lookups.CubeStatus;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/** A batch job for loading cube records. */
public class CubeLoadBatchJob extends ParallelBatchJob {
    /**
     * Upper bound on nwIds per queued step; for 1,234 eligible records in one table, initialize
     * queues steps of 500, 500 and 234.
     */
    static final int MAX_RECORDS_TO_LOAD_PER_STEP = 500;
    /** Amount of time to wait before a cube load batch job is considered to be orphaned. */
    private static final Duration ORPHAN_TIMEOUT = Duration.ofMinutes(/* minutes= */ 120);
    /**
     * Used for both the query target and the connection in initialize, so the query and the
     * connection always point at the same data store type.
     */
    private static final BdmType PRIM_DATA_SRC_BDM_TYPE = BdmType.TENANT;
    private final BatchJobContext jobContext;
    private final CubeLoadBatchJobParameters params;

    /**
     * Constructor.
     *
     * @param inJobContext A job context.
     */
    CubeLoadBatchJob(final @NonNull BatchJobContext inJobContext) {
        super(inJobContext);
        jobContext = inJobContext;
        params = inJobContext.getParameters();
    }

    /**
     * Only queues steps; the cube status is written here only on a read failure or when no step is
     * queued. recordCount and stepCount run across all tables, not per table.
     */
    public void initialize(final @NonNull NwContext nwUserContext) throws NwException {
        Cube cube = Cube.loadViaName(nwUserContext, params.getCube());
        // Cut-off instant: records created strictly after the cube's initialization start are left
        // out of this load.
        Instant cubeInitStart = NwDateUtils.toZonedDateTime(
                cube.getActivationStatus().getInitStart()).toInstant();
        // Set up our query to retrieve the records in chronological order
        List<String> sortOrder = List.of("nwCreatedDate");
        CubeLoaderActionType loadType = params.getLoadType();
        long recordCount = 0;
        long stepCount = 0;
        // Create a separate step for each source table. Also split if the max step record count is reached
        for (CubeDataSource dataSource : cube.getPrimaryDataSources()) {
            String table = dataSource.getTable();
            NwDbQueryStatement query =
                    new NwDbQueryStatementLowLevelBuilder(
                            nwUserContext, Map.entry(table, PRIM_DATA_SRC_BDM_TYPE))
                    .setFilterCriteria(new Document())
                    .setFieldTypeMap(Map.of("nwCreatedDate", NwDataFieldType.DATETIME))
                    .setSortOrder(sortOrder)
                    .setStreamMode(true)
                    .build();
            try (NwDbConnection connection = NwDbConnection.getConnection(nwUserContext,
                    PRIM_DATA_SRC_BDM_TYPE);
                 NwDbQueryResultSet resultSet = query.execute(connection)) {
                List<String> nwIds = new ArrayList<>();
                while (resultSet.hasNext()) {
                    Document record = resultSet.next();
                    String createdDate = record.getString("nwCreatedDate");
                    Instant createdInstant = NwDateUtils.toZonedDateTime(createdDate).toInstant();
                    boolean isRecordAfterCubeInitStart = createdInstant.isAfter(cubeInitStart);
                    // isAfter is strict, so with an init start of 10:00 a record created at 10:00
                    // is loaded and one created at 10:01 is skipped.
                    if (isRecordAfterCubeInitStart) {
                        continue;
                    }
                    String nwId = record.getString("nwId");
                    nwIds.add(nwId);
                    recordCount++;
                    if (nwIds.size() >= MAX_RECORDS_TO_LOAD_PER_STEP) {
                        CubeLoadBatchStepParameters stepParameters =
                                new CubeLoadBatchStepParameters(table, nwIds, params.getCube(),
                                        loadType);
                        jobContext.addStep(BatchStepType.CUBE_LOAD, stepParameters);
                        stepCount++;
                        // Clearing the buffer after queuing the step is fine because the step
                        // parameters constructor copies the list into its own ArrayList.
                        nwIds.clear();
                    }
                }
                // If we have nwIDs left over but N is less than MAX_RECORDS_TO_LOAD_PER_STEP
                if (!nwIds.isEmpty()) {
                    CubeLoadBatchStepParameters stepParameters =
                            new CubeLoadBatchStepParameters(table, nwIds, params.getCube(),
                                    loadType);
                    jobContext.addStep(BatchStepType.CUBE_LOAD, stepParameters);
                    stepCount++;
                }
                // Rewritten after each table with the running totals, so after the last table it
                // reports the sums for all tables.
                jobContext.setSummary(
                        "Total record count being processed: " + recordCount + ". Total step"
                                + " count: " + stepCount + ".");
            } catch (final NwException ex) {
                // Any query or read error marks the cube CORRUPT and finished and fails the job.
                // That status is committed on a separate connection before rethrowing, so tables
                // after the failing one are not read.
                CubeActivationStatus status = cube.getActivationStatus();
                status.setStatus(CubeStatus.CORRUPT);
                jobContext.setStatus(BatchJobStatus.FAILED);
                status.setFinishedLoadingData(true);
                try (NwDbConnection connection = NwDbConnection.getConnection(nwUserContext,
                        CubeActivationStatus.TABLE_TYPE)) {
                    status.saveAsSystem(nwUserContext, connection);
                    connection.commit();
                }
                throw ex;
            }
        }
        // With no eligible record in any table there are no steps, so the job settles the cube
        // status itself right away. For example, if every record is newer than the init start and
        // the status is still INIT, the cube ends READY.
        if (stepCount == 0) {
            finish(nwUserContext);
        }
    }

    /**
     * The outcome rests on two checks: the cube must still be INIT, and no step may have failed.
     * Null job steps count as no failures because && binds before ||. INIT with 0 failed steps
     * gives READY and SUCCESS; INIT with 1 failed step, or any status other than INIT, gives
     * CORRUPT and FAILED.
     */
    @Override
    public void finish(final @NonNull NwContext nwUserContext) throws NwException {
        Cube cube = Cube.loadViaName(nwUserContext, params.getCube());
        BatchJobSteps steps = jobContext.getJobSteps();
        CubeActivationStatus status = cube.getActivationStatus();
        if (status.getStatus() != CubeStatus.INIT || steps != null && steps.getStepsFailed() != 0) {
            status.setStatus(CubeStatus.CORRUPT);
            jobContext.setStatus(BatchJobStatus.FAILED);
        } else {
            status.setStatus(CubeStatus.READY);
            jobContext.setStatus(BatchJobStatus.SUCCESS);
        }
        // Set on both outcomes and committed before the tracking table cleanup, so a cleanup error
        // cannot undo the final status.
        status.setFinishedLoadingData(true);
        try (NwDbConnection connection = NwDbConnection.getConnection(nwUserContext,
                CubeActivationStatus.TABLE_TYPE)) {
            status.saveAsSystem(nwUserContext, connection);
            connection.commit();
        }
        // After Marking Status complete, delete this table
        if ((cube.getActivationStatus().getPerformedLoadAction()
                == CubeLoaderActionType.ENABLE_CURR_LOAD_MUTATION)
                || cube.getActivationStatus().getPerformedLoadAction()
                == CubeLoaderActionType.ENABLE_CURR_LOAD_WORKFLOW
                || cube.getActivationStatus().getPerformedLoadAction()
                == CubeLoaderActionType.ENABLE_CURR_LOAD_MULTI) {
            // Only the three current-load actions reach here, and the action is read from the
            // cube's performed load action, not from the job parameters. A deletion failure is
            // only logged, so the job result stays as already saved.
            try {
                (new CubeLoadFromCurrentTrackingTable()).deleteTable(nwUserContext, cube);
            } catch (final NwException nwEx) {
                NwServerLogger.warning(() -> "Cube: Error deleting record tracking table: ", nwEx);
            }
        }
    }

    /**
     * Builds text such as "Cube Load for cube: Sales, Zone: " followed by the zone, from the job
     * parameters and the job context.
     */
    public @NonNull String getNotificationMessage(final NwContext nwContext) {
        BatchJobContext batchJobContext = getJobContext();
        String msg = "Cube Load for cube: " + params.getCube() + ", ";
        msg += "Zone: " + batchJobContext.getZone();
        return msg;
    }

    /**
     * Returns the fixed 120 minute limit after which this job is treated as orphaned.
     */
    @Override
    public @NonNull Duration orphanTimeout() {
        return ORPHAN_TIMEOUT;
    }
}
