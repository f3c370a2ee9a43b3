/*
 * Wraps the results document of a test job under the TestResults key; setResults must run first,
 * as both getters read that document directly.
 */
package net.sysaza.automation.batch;

import net.sysaza.batch.BatchJobResults;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.bson.Document;

@NwDataEnabled
public class AutomationBatchJobResults implements BatchJobResults {
	
	@NwDataField(key="TestResults")
	private Document results;
	
	
	public void setResults(Document results) {
		this.results = results;
	}
	
	
	public String getName() {		
		return this.results.getString("Name");
	}
	
	public String getSummary() {
		return this.results.getString("Summary");
	}

}
