/*
 * Holds the inputs of one PSR suite step: the id, the testing type, the job summary, the enriched
 * suite test data and the stack run info document. Each is tied to a data key and read back
 * through getters.
 */
package net.sysaza.automation.psr.batch;

import net.sysaza.automation.ApplicationTestingType;
import net.sysaza.batch.BatchStepParameters;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public class PSRAutomationBatchStepParameter implements BatchStepParameters {

    @NwDataField(key = "Id")
    private String id;

	@NwDataField(key = "Type")
    private ApplicationTestingType type;

	@NwDataField(key = "TestData")
    private Document testData;
	
	@NwDataField(key = "Summary")
    private String summary;
	
	/**
	 * Stored under PSRSIRunInfo but exposed as getPsrStackInfo. The job fills it with its whole
	 * psrInfo document, so it carries psrStackRunName and psrStackInstanceName.
	 */
	@NwDataField(key = "PSRSIRunInfo")
	private Document psrSIRunInfo;
	
	public PSRAutomationBatchStepParameter() {
        super();
    }

    /**
     * Package-private; PSRAutomationBatchJob in the same package uses it to build each suite step.
     */
    PSRAutomationBatchStepParameter(@NonNull String id, @NonNull ApplicationTestingType type, String summary,
			@NonNull Document testData, Document psrSIRunInfo) {
        this.id = id;
        this.type = type;
        this.testData = testData;
        this.summary = summary;
        this.psrSIRunInfo = psrSIRunInfo;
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
	
	public Document getPsrStackInfo() {
		return psrSIRunInfo;
	}
}
