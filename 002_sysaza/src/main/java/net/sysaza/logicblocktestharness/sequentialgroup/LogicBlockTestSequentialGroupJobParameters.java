/*
 * Holds the stored parameters of one sequential group step, each field read and written under its
 * NwDataField key. The type field tells the job whether to run TestDefinition or to finish the
 * group using GroupHeader and GroupTotalTestCount. getSummary picks its text by the same rule.
 */
package net.sysaza.logicblocktestharness.sequentialgroup;

import net.sysaza.batch.SerialBatchJobParameters;
import net.sysaza.logicblocktestharness.LogicBlockTestHarness;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public class LogicBlockTestSequentialGroupJobParameters implements SerialBatchJobParameters {

	@NwDataField(key = "TestDefinition")
	private Document testDefinition;
	
	/**
	 * The job acts only on the values SEQUENTIAL_GROUP and SEQUENTIAL_GROUP_FINISH.
	 */
	@NwDataField(key = "type")
	private String type;
		
	@NwDataField(key = "GroupSessionId")
	private String groupSessionId;
	
	@NwDataField(key = "GroupHeaderId")
	private String groupHeaderId;
	
	@NwDataField(key = "GroupHeader")
	private Document groupHeaderRecord;
	
	/**
	 * Number of tests in the group, passed to the final update of the finish step.
	 */
	@NwDataField(key = "GroupTotalTestCount")
	private Integer totalTestCount;
	

	@Override
	public @NonNull String getSummary(final NwContext nwCtx) {
		// A run step takes its summary from the test definition; any other type is summarised as a
		// finish step.
		if ("SEQUENTIAL_GROUP".equals(type)) {
			return LogicBlockTestHarness.getSummary(testDefinition);
		} else if (groupHeaderRecord != null) {
			// A missing group name gives "", so the result is just " Finish"; a name of Nightly
			// gives "Nightly Finish".
			final String groupName = groupHeaderRecord.get("NWATLogicBlockTestGroupName", "");
			return groupName + " Finish";
		} else {
			return "Logic Block Test Group Finish";
		}
	}

	public void setTestDefinition(Document testDefinition) {
		this.testDefinition = testDefinition;
	}

	public Document getTestDefinition() {
		return testDefinition;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
	
	public String getGroupHeaderId() {
		return groupHeaderId;
	}

	public void setGroupHeaderId(String groupHeaderId) {
		this.groupHeaderId = groupHeaderId;
	}

	public Document getGroupHeaderRecord() {
		return groupHeaderRecord;
	}

	public void setGroupHeaderRecord(Document groupHeaderRecord) {
		this.groupHeaderRecord = groupHeaderRecord;
	}

	public String getGroupSessionId() {
		return groupSessionId;
	}

	public void setGroupSessionId(String groupSessionId) {
		this.groupSessionId = groupSessionId;
	}
	
	public Integer getTotalTestCount() {
		return totalTestCount;
	}

	public void setTotalTestCount(Integer totalTestCount) {
		this.totalTestCount = totalTestCount;
	}

}
