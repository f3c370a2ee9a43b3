/*
 * Models one step of a test action as a data-enabled record whose fields carry data keys such as
 * NWATActionType and InternalSeq. A step is defined by its action group, type and option. The
 * constructors and the withOptionAndDataItemValues factory each fill a different part of the
 * payload: option data, a data item name with a value, or a workflow table with a workflow value.
 * equals and hashCode ignore stepNumber, so steps that differ only in position compare equal.
 */
package net.sysaza.automation;

import java.util.Objects;

import net.sysaza.metadata.dataitemtypes.NwChameleonObject;
import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

@NwDataEnabled
public class AutomationTestStep extends NwGenericObject {

	/**
	 * Combines the option-data constructor with two setters, because no single constructor accepts
	 * option data together with a data item name and value.
	 */
	static AutomationTestStep withOptionAndDataItemValues(
			AutomationActionGroup actionGroup,
			AutomationActionType actionType,
			AutomationActionOption actionOption,
			NwChameleonObject optionData,
			String dataItemName,
			NwChameleonObject actionValue)
	{
		final var step = new AutomationTestStep(actionGroup, actionType, actionOption, optionData);
		step.setDataItemName(dataItemName);
		step.setActionValue(actionValue);
		return step;
	}

	/**
	 * In stored step documents, AutomationUtils reads this entry as a nested document whose
	 * dataItemTestValue names an imported action or an application.
	 */
	@NwDataField(key = "NWATActionOptionData")
	private NwChameleonObject optionData;

	@NwDataField(key = "NWATActionGroup")
	private AutomationActionGroup actionGroup;

	@NwDataField(key = "NWATActionType")
	private AutomationActionType actionType;

	@NwDataField(key = "NWATActionOption")
	private AutomationActionOption actionOption;

	/**
	 * The field name and the key differ: dataItemName is stored under NWATActionKey.
	 */
	@NwDataField(key = "NWATActionKey")
	private String dataItemName;

	@NwDataField(key = "NWATActionValue")
	private NwChameleonObject actionValue;

	@NwDataField(key = "NWATActionWorkflowTable")
	private String workflowTable;

	@NwDataField(key = "NWATActionWorkflowValue")
	private NwChameleonObject workflowValue;

	/**
	 * Starts as false rather than null for every constructor. Being boxed, it can still be set to
	 * null through setDisabled.
	 */
	@NwDataField(key = "NWATActionDisabled")
	private Boolean disabled = false;

	@NwDataField(key = "NWATActionComment")
	private String comment;

	/**
	 * Uses the same AppSettingName key as AutomationTestAction.appSettings.
	 */
	@NwDataField(key = "AppSettingName")
	private String appSettingName;

	/**
	 * The step's position, stored under InternalSeq, which is the key step queries sort on. It is
	 * printed by toString but left out of equals and hashCode.
	 */
	@NwDataField(key = "InternalSeq")
	private Integer stepNumber;

	public AutomationTestStep() {
	}

	/**
	 * Only the group, type and option are set; option data, data item, values and workflow fields
	 * stay null.
	 */
	public AutomationTestStep(AutomationActionGroup actionGroup, AutomationActionType actionType, AutomationActionOption actionOption) {
		this.actionGroup = actionGroup;
		this.actionType = actionType;
		this.actionOption = actionOption;
	}

	public AutomationTestStep(AutomationActionGroup actionGroup, AutomationActionType actionType, AutomationActionOption actionOption, NwChameleonObject optionData) {
		this.optionData = optionData;
		this.actionGroup = actionGroup;
		this.actionType = actionType;
		this.actionOption = actionOption;
	}

	/**
	 * Workflow variant: sets the action value, workflow table and workflow value, but leaves
	 * option data and data item name null.
	 */
	public AutomationTestStep(AutomationActionGroup actionGroup, AutomationActionType actionType, AutomationActionOption actionOption,
							  NwChameleonObject actionValue, String workflowTable, NwChameleonObject workflowValue) {
		this.actionGroup = actionGroup;
		this.actionType = actionType;
		this.actionOption = actionOption;
		this.actionValue = actionValue;
		this.workflowTable = workflowTable;
		this.workflowValue = workflowValue;
	}

	/**
	 * Data-item variant: sets the data item name and value, but no option data or workflow fields.
	 */
	public AutomationTestStep(AutomationActionGroup actionGroup, AutomationActionType actionType, AutomationActionOption actionOption,
	             String dataItemName, NwChameleonObject actionValue) {
		this.actionGroup = actionGroup;
		this.actionType = actionType;
		this.actionOption = actionOption;
		this.dataItemName = dataItemName;
		this.actionValue = actionValue;
	}

	public Integer getStepNumber() {
		return this.stepNumber;
	}

	public void setStepNumber(Integer stepNumber) {
		this.stepNumber = stepNumber;
	}

	public String getAppSettingName() {
		return appSettingName;
	}

	public void setAppSettingName(String appSettingName) {
		this.appSettingName = appSettingName;
	}

	public NwChameleonObject getOptionData() {
		return optionData;
	}

	public void setOptionData(NwChameleonObject optionData) {
		this.optionData = optionData;
	}

	public AutomationActionGroup getActionGroup() {
		return actionGroup;
	}

	public void setActionGroup(AutomationActionGroup actionGroup) {
		this.actionGroup = actionGroup;
	}

	public AutomationActionType getActionType() {
		return actionType;
	}

	public void setActionType(AutomationActionType actionType) {
		this.actionType = actionType;
	}

	public AutomationActionOption getActionOption() {
		return actionOption;
	}

	public void setActionOption(AutomationActionOption actionOption) {
		this.actionOption = actionOption;
	}

	public String getDataItemName() {
		return dataItemName;
	}

	public void setDataItemName(String dataItemName) {
		this.dataItemName = dataItemName;
	}

	public NwChameleonObject getActionValue() {
		return actionValue;
	}

	public void setActionValue(NwChameleonObject actionValue) {
		this.actionValue = actionValue;
	}

	public String getWorkflowTable() {
		return workflowTable;
	}

	public void setWorkflowTable(String workflowTable) {
		this.workflowTable = workflowTable;
	}

	public NwChameleonObject getWorkflowValue() {
		return workflowValue;
	}

	public void setWorkflowValue(NwChameleonObject workflowValue) {
		this.workflowValue = workflowValue;
	}

	public Boolean getDisabled() {
		return disabled;
	}

	public void setDisabled(Boolean disabled) {
		this.disabled = disabled;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		AutomationTestStep testStep = (AutomationTestStep) o;
		// Group, type and option are compared by identity with ==, and the remaining nullable
		// fields with Objects.equals.
		return Objects.equals(optionData, testStep.optionData) &&
				actionGroup == testStep.actionGroup &&
				actionType == testStep.actionType &&
				actionOption == testStep.actionOption &&
				Objects.equals(dataItemName, testStep.dataItemName) &&
				Objects.equals(actionValue, testStep.actionValue) &&
				Objects.equals(workflowTable, testStep.workflowTable) &&
				Objects.equals(workflowValue, testStep.workflowValue) &&
				Objects.equals(disabled, testStep.disabled) &&
				Objects.equals(comment, testStep.comment) &&
				Objects.equals(appSettingName, testStep.appSettingName);
	}

	@Override
	public int hashCode() {
		// Hashes the same eleven fields that equals compares, keeping the equals and hashCode
		// contract.
		return Objects.hash(
				optionData, actionGroup, actionType, actionOption,
				dataItemName, actionValue, workflowTable, workflowValue,
				disabled, comment, appSettingName);
	}

	@Override
	public String toString() {
		// optionData and actionValue have their inner newlines re-indented by two spaces so nested
		// output lines up. workflowValue is printed without that re-indentation.
		// AutomationTestAction.toString then adds four more spaces per line when it embeds steps.
		return "AutomationTestStep{\n" +
				"  stepNumber=" + stepNumber + ",\n" +
				"  actionGroup=" + actionGroup + ",\n" +
				"  actionType=" + actionType + ",\n" +
				"  actionOption=" + actionOption + ",\n" +
				"  optionData=" + (optionData == null ? "null" : optionData.toString().replace("\n", "\n  ")) + ",\n" +
				"  dataItemName='" + dataItemName + "',\n" +
				"  actionValue=" + (actionValue == null ? "null" : actionValue.toString().replace("\n", "\n  ")) + ",\n" +
				"  workflowTable='" + workflowTable + "',\n" +
				"  workflowValue=" + workflowValue + ",\n" +
				"  appSettingName='" + appSettingName + "',\n" +
				"  disabled=" + disabled + ",\n" +
				"  comment='" + comment + "'\n" +
				'}';
	}
}
