/*
 * Carries the two inputs a training job needs, the model definition name and whether to rebuild
 * rather than retrain, under the ModelDefName and RebuildModel keys.
 */
package net.sysaza.ml.batch;

import net.sysaza.batch.SerialBatchJobParameters;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public class TrainModelBatchJobParameters implements SerialBatchJobParameters {

    @NwDataField(key = "ModelDefName")
    private String modelDefName;

    @NwDataField(key = "RebuildModel")
    private boolean rebuildModel;

    public TrainModelBatchJobParameters() {}

    /**
     * Rebuilding is the default when only a name is given; the no-argument constructor instead
     * leaves the flag false and the name null.
     */
    public TrainModelBatchJobParameters(String modelDefName) {
        this.modelDefName = modelDefName;
        this.rebuildModel = true;
    }

    public TrainModelBatchJobParameters(String modelDefName, boolean rebuildModel) {
        this.modelDefName = modelDefName;
        this.rebuildModel = rebuildModel;
    }

    @Override
    public @NonNull String getSummary(NwContext nwCtx) {
        return modelDefName;
    }

    public @NonNull String getModelDefName() {
        return modelDefName;
    }

    public @NonNull boolean shouldRebuildModel() {
        return rebuildModel;
    }
}
