package net.sysaza.cubes.cubeload.batch;

import net.sysaza.batch.ParallelBatchJobParameters;
import net.sysaza.cubes.model.lookups.CubeLoaderActionType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

/** A class that implements the parameters to the Cube Load Execution. */
@NwDataEnabled
public class CubeLoadBatchJobParameters implements ParallelBatchJobParameters {
    /**
     * The key strings name the stored fields. Changing a key means values saved under the old name
     * are no longer matched.
     */
    @NwDataField(key = "Cube")
    private String cube;
    @NwDataField(key = "loadType")
    private CubeLoaderActionType loadType;

    /**
     * Constructor. Intended for automatic instantiation during job initialization. Initialization
     * of fields will be done separately and automatically.
     */
    public CubeLoadBatchJobParameters() {}

    /**
     * Constructor. Initializes the fields with the specified values. Intended for user-initiated
     * instantiation.
     *
     * @param cube                    The key of the cube to be executed.
     * @param loadType                The action type to take on the cube.
     */
    public CubeLoadBatchJobParameters(final String cube,
                                      final CubeLoaderActionType loadType) {
        // Either argument may be null here. A null loadType makes the step factory pick the
        // current-record step.
        this.cube = cube;
        this.loadType = loadType;
    }

    /**
     * Empty, because CubeLoadBatchJob.initialize writes the job summary itself.
     */
    public String getSummary(final NwContext nwCtx) {
        return "";
    }

    /**
     * Retrieves the key of the cube to be executed.
     *
     * @return The key of the cube.
     */
    public String getCube() {
        return this.cube;
    }

    /**
     * Retrieves the load action type of this job
     *
     * @return The action type to take on the cube.
     */
    public CubeLoaderActionType getLoadType() {
        return this.loadType;
    }


}
