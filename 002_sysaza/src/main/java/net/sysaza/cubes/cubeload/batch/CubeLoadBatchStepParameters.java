package net.sysaza.cubes.cubeload.batch;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.batch.BatchStepParameters;
import net.sysaza.cubes.model.lookups.CubeLoaderActionType;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;

/** A class that implements the parameters for a Cube Load Execution for all steps in the job. */
@NwDataEnabled
public class CubeLoadBatchStepParameters implements BatchStepParameters {
    /**
     * The key strings name the stored fields. The job context persists these values and reads them
     * back when a step instance is built.
     */
    @NwDataField(key = "Table")
    private String table;
    @NwDataField(key = "NwIds")
    private List<String> nwIds;
    @NwDataField(key = "Cube")
    private String cube;
    @NwDataField(key = "loadType")
    private CubeLoaderActionType loadType;

    /**
     * Constructor. Intended for automatic instantiation during job initialization. Initialization
     * of fields will be done separately and automatically.
     */
    public CubeLoadBatchStepParameters() {}

    /**
     * Constructor. Initializes the fields with the specified values. Intended for user-initiated
     * instantiation.
     *
     * @param table                   The key of the table to be executed.
     * @param nwIds                   The nwId's of the records to load.
     * @param cube                    The Cube being targeted.
     * @param loadType                The type of load being done against the cube.
     */
    public CubeLoadBatchStepParameters(@NonNull final String table,
                                       @NonNull final List<String> nwIds,
                                       @NonNull final String cube,
                                       @NonNull final CubeLoaderActionType loadType) {
        this.table = table;
        // Copied because the job clears and reuses its id list after every addStep. Keeping that
        // reference would empty the ids of steps already queued.
        this.nwIds = new ArrayList<>(nwIds);
        this.cube = cube;
        this.loadType = loadType;
    }

    /**
     * Retrieves the key of the table to be executed.
     *
     * @return The key of the table.
     */
    public String getTable() {
        return this.table;
    }

    /**
     * Retrieves a list of nwId's of records to process.
     *
     * @return A list of <code>nwId</code>s.
     */
    public List<String> getNwIds() {
        // Returns the internal list without a copy. CubeLoadCurrentBatchStep only iterates it.
        return this.nwIds;
    }

    /**
     * Retrieves the name of the cube.
     *
     * @return The name of the cube.
     */
    public String getCube() {
        return this.cube;
    }

    /**
     * Retrieves the type of load being done against the cube.
     *
     * @return The cube load type.
     */
    public CubeLoaderActionType getLoadType() {
        return this.loadType;
    }
}
