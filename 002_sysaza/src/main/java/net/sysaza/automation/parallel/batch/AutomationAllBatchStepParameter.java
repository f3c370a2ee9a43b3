/*
 * Holds the per-step inputs of a parallel application test: an id, the testing type, a summary,
 * the test data document and a job number. Each is bound to a data key through NwDataField and
 * exposed only through getters.
 */
package net.sysaza.automation.parallel.batch;

import net.sysaza.automation.ApplicationTestingType;
import net.sysaza.batch.BatchStepParameters;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public class AutomationAllBatchStepParameter implements BatchStepParameters {

    @NwDataField(key = "Id")
    private String id;

	@NwDataField(key = "Type")
    private ApplicationTestingType type;

	@NwDataField(key = "TestData")
    private Document testData;
	
	@NwDataField(key = "Summary")
    private String summary;
	
	@NwDataField(key = "JobNumber")
    private int jobNumber;
	
	/**
	 * Leaves every field unset, so jobNumber reads 0 and the object fields read null until they
	 * are populated.
	 */
	public AutomationAllBatchStepParameter() {
        super();
    }

    /**
     * Package-private, so only classes in this package can build a fully populated parameter
     * directly; summary carries no NonNull mark.
     */
    AutomationAllBatchStepParameter(@NonNull String id, @NonNull ApplicationTestingType type, String summary, @NonNull Document testData, int jobNumber) {
        this.id = id;
        this.type = type;
        this.testData = testData;
        this.summary = summary;
        this.jobNumber = jobNumber;
    }

	/**
	 * @return the testData
	 */
	public Document getTestData() {
		return testData;
	}

	/**
	 * @return the type
	 */
	public ApplicationTestingType getType() {
		return type;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return the summary
	 */
	public String getSummary() {
		return summary;
	}
	
	public int getJobNumber() {
		return jobNumber;
	}
}
