/*
 * Collects what a training job reports: the model definition name and id, fixed at construction,
 * plus a description, status and error message that the job fills in as it finishes.
 */
package net.sysaza.ml.batch;

import net.sysaza.batch.BatchJobResults;
import net.sysaza.ml.models.Model;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.apache.commons.lang3.StringUtils;

@NwDataEnabled
public class TrainModelBatchJobResults implements BatchJobResults {

    @NwDataField(key = "ModelDefName")
    private String modelDefName;

    @NwDataField(key = "ModelId")
    private String modelId;

    @NwDataField(key = "ModelDescription")
    private String description;

    @NwDataField(key = "ModelStatus")
    private String status;

    @NwDataField(key = "Error")
    private String error;

    public TrainModelBatchJobResults() {}

    public TrainModelBatchJobResults(String modelDefName, String modelId) {
        this.modelDefName = modelDefName;
        this.modelId = modelId;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getNotificationDetails() {
        String msg = "Model Id: " + modelId;
        if (!StringUtils.isEmpty(this.description)) {
            msg += ", Description: " + description;
        }
        return msg;
    }

    /**
     * This stores the enum constant's name, so the argument must be non-null or name() throws.
     */
    public void setModelStatus(Model.Status status) {
        this.status = status.name();
    }

}
