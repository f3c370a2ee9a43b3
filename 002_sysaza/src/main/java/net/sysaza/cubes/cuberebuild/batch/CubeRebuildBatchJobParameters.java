/*
 * Carries the cube load action that a rebuild job runs, stored under the key CubeLoadAction, and
 * builds the job's summary text from the action's name.
 */
package net.sysaza.cubes.cuberebuild.batch;

import net.sysaza.batch.SerialBatchJobParameters;
import net.sysaza.cubes.model.CubeLoadAction;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public class CubeRebuildBatchJobParameters implements SerialBatchJobParameters {
    @NwDataField(key = "CubeLoadAction")
    private CubeLoadAction loadAction;

    /**
     * No-argument constructor for marshaling.
     */
    public CubeRebuildBatchJobParameters() {
    }

    public CubeRebuildBatchJobParameters(CubeLoadAction loadAction) {
        this.loadAction = loadAction;
    }

    @Override
    public @NonNull String getSummary(NwContext nwCtx) {
        // For example, an action named Sales gives "Cube Rebuild for: Sales", and a null load
        // action makes this throw NullPointerException.
        return "Cube Rebuild for: " + loadAction.getName();
    }

    public CubeLoadAction getLoadAction() {
        return loadAction;
    }
}
