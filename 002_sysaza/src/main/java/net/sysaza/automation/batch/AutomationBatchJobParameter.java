/*
 * Holds the parameters of one application test job: a summary, the test type and the test data
 * document, each persisted under its annotated key. The batch service fills them in before
 * submission, and the job reads the type and test data to build its processor and the summary for
 * its error text.
 */
package net.sysaza.automation.batch;

import net.sysaza.automation.ApplicationTestingType;
import net.sysaza.batch.SerialBatchJobParameters;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public class AutomationBatchJobParameter implements SerialBatchJobParameters {

	@NwDataField(key="Summary")
	private String summary; 
	
	@NwDataField(key="Type")
	private ApplicationTestingType type;
	
	@NwDataField(key="TestData")
	private Document testData;

	public Document getTestData() {
		return testData;
	}

	public void setTestData(Document testData) {
		this.testData = testData;
	}
	
	public void setSummary(String summary) {
		this.summary = summary;
	}

	@Override
	public @NonNull String getSummary(NwContext nwCtx) {
		return this.summary;
	}

	public ApplicationTestingType getType() {
		return type;
	}

	public void setType(ApplicationTestingType type) {
		this.type = type;
	}
}
