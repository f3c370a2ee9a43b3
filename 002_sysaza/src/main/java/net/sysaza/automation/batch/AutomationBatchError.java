/*
 * Carries one batch job error message, stored under the ErrorMessage key; the no-argument
 * constructor leaves the message null.
 */
package net.sysaza.automation.batch;

import net.sysaza.batch.BatchJobError;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

@NwDataEnabled
public class AutomationBatchError implements BatchJobError {
	
	@NwDataField(key="ErrorMessage")
	private String error = null;
	
	public AutomationBatchError() {
		
	}
	
	public AutomationBatchError(String error) {
		this.error = error;
	}
}
