/*
 * Holds the message of an exception caught during training under the ErrorMessage key; the empty
 * constructor leaves it null until it is filled.
 */
package net.sysaza.ml.batch;

import net.sysaza.batch.BatchJobError;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

@NwDataEnabled
public class TrainModelBatchJobError implements BatchJobError {

    @NwDataField(key = "ErrorMessage")
    private String errorMessage;

    public TrainModelBatchJobError() {}

    public TrainModelBatchJobError(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
