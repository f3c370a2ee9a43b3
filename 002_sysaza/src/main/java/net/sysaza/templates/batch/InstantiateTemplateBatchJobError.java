/*
 * Error record for a failed template instantiation job, carrying the flattened error message list
 * that the data annotations store under ErrorMessages.
 */
package net.sysaza.templates.batch;

import java.util.List;

import net.sysaza.batch.BatchJobError;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

@NwDataEnabled
public class InstantiateTemplateBatchJobError implements BatchJobError {

    @NwDataField(key = "ErrorMessages")
    private List<String> errorMessages;

    public InstantiateTemplateBatchJobError() {
    }

    public InstantiateTemplateBatchJobError(List<String> errorMessages) {
        this.errorMessages = errorMessages;
    }

}
