/*
 * Carries one error message for a failed PDF job, stored under the ErrorMessage key; the
 * no-argument constructor leaves it null.
 */
package net.sysaza.automation.genpdf;

import net.sysaza.batch.BatchJobError;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

@NwDataEnabled
public class GeneratePDFBatchJobError implements BatchJobError {
    @NwDataField(key = "ErrorMessage")
    private String error;

    public GeneratePDFBatchJobError() {
    }

    public GeneratePDFBatchJobError(String error) {
        this.error = error;
    }
}
