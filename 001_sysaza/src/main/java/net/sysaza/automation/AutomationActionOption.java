package net.sysaza.automation;

import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sysaza.utilities.data.NwDataEnumValueOf;

/**
 * Options for a test action. Data holds each option's string value, not the constant name.
 */
public enum AutomationActionOption {
	
	/**
	 * @nw Ascending
	 */
	ASCENDING("_N_O_O_P_Ascending"),
	/**
	 * @nw Descending
	 */
	DESCENDING("_N_O_O_P_Descending"),
	/**
	 * @nw No Sort
	 */
	NO_SORT("_N_O_O_P_None"),
	/**
	 * @nw Reorder Column
	 */
	REORDER_COLUMN("NWTReorder"),
	/**
	 * @nw Reset Column Order
	 */
	RESET_COLUMN_ORDER("_N_O_O_P_ResetReordering"),
	/**
	 * @nw Reset Column Sizes
	 */
	RESET_COLUMN_SIZES("_N_O_O_P_ResetSizes"),
	/**
	 * @nw Edit By Button
	 */
	EDIT_BY_BUTTON("NWTButton"),
	/**
	 * @nw Edit By Row Double Click
	 */
	EDIT_BY_ROW_DOUBLE_CLICK("_N_O_O_P_Row"),
	/**
	 * @nw Click on Attachments
	 */
	CLICK_ON_ATTACHMENTS("_N_O_O_P_Attachment"),
	/**
	 * @nw Input Custom Action
	 */
	INPUT_CUSTOM_ACTION("NWTRowLink"),
	/**
	 * @nw Click on Shareable Link
	 */
	CLICK_ON_SHAREABLE_LINK("_N_O_O_P_Shareablelink"),
	/**
	 * @nw Click Export to CSV
	 */
	CLICK_EXPORT_TO_CSV("_N_O_O_P_ExportCSV"),
	/**
	 * @nw Edit By Row
	 */
	EDIT_BY_ROW("NWTRow"),
	/**
	 * @nw Save and Exit
	 */
	SAVE_AND_EXIT("_N_O_O_P_Exit"),
	/**
	 * @nw Save and Add Another
	 */
	SAVE_AND_ADD_ANOTHER("_N_O_O_P_Another"),
	/**
	 * @nw Save and Stay
	 */
	SAVE_AND_STAY_DEFAULT("_N_O_O_P_Stay"),
	/**
	 * @nw Save for Later
	 */
	SAVE_FOR_LATER("_N_O_O_P_Later"),
	/**
	 * @nw Save and Return to Detail View
	 */
	SAVE_AND_RETURN_RECORD("_N_O_O_P_Return"),
	/**
	 * @nw Go to First Page & First Record On Page
	 */
	GO_TO_FIRST_PAGE_FIRST_RECORD_ON_PAGE("_N_O_O_P_First"),
	/**
	 * @nw Go to Last Page & Last Record On Page
	 */
	GO_TO_LAST_PAGE_LAST_RECORD_ON_PAGE("_N_O_O_P_Last"),
	/**
	 * @nw Go to NextSkeleton Page On Last Page & First Record On Page
	 */
	GO_TO_NEXT_PAGE("_N_O_O_P_Next"),
	/**
	 * @nw Go to Previous Skeleton Page & Last Record On Page
	 */
	GO_TO_PREVIOUS_PAGE("_N_O_O_P_Previous"),
	/**
	 * @nw Input an Application Name
	 */
	INPUT_AN_APPLICATION_NAME("ApplicationName"),
	/**
	 * @nw Show 15 Records
	 */
	SHOW_15_RECORDS("_N_O_O_P_Fifteen"),
	/**
	 * @nw Show 25 Records
	 */
	SHOW_25_RECORDS("_N_O_O_P_TwentyFive"),
	/**
	 * @nw Show 50 Records
	 */
	SHOW_50_RECORDS("_N_O_O_P_Fifty"),
	/**
	 * @nw Resize By An Offset
	 */
	RESIZE_BY_AN_OFFSET("NWTOffset"),
	/**
	 * @nw Set An Absolute Size
	 */
	SET_AN_ABSOLUTE_SIZE("NWTAbsolute"),
	/**
	 * @nw Execute Test Steps
	 */
	TEST_STEPS("NWTTestActionsV2"),
	/**
	 * @nw Input a Branch Path
	 */
	INPUT_A_BRANCH_PATH("NWTSelectBranch"),
	/**
	 * @nw Indicate A Record To Move To The Top
	 */
	INDICATE_A_RECORD_TO_MOVE_TO_THE_TOP("NWTTop"),
	/**
	 * @nw Indicate A Record To Move To The Bottom
	 */
	INDICATE_A_RECORD_TO_MOVE_TO_THE_BOTTOM("NWTBottom"),
	/**
	 * @nw Indicate A Record To Move Up
	 */
	INDICATE_A_RECORD_TO_MOVE_UP("NWTUp"),
	/**
	 * @nw Indicate A Record To Move Down
	 */
	INDICATE_A_RECORD_TO_MOVE_DOWN("NWTDown"),
	/**
	 * @nw Ignore an Error
	 */
	IGNORE_ERROR("NWTIgnoreError"),
	/**
	 * @nw Custom Row Index
	 */
	CUSTOM_ROW_INDEX("NWTRowNumber"),
	/**
	 * @nw Last Record On Table
	 */
	LAST_RECORD_ON_TABLE("_N_O_O_P_LastRecord"),
	/**
	 * @nw Input a Table Name
	 */
	INPUT_A_TABLE_NAME("NWTTableName"),
	/**
	 * @nw Use the Relationships Table
	 */
	USE_THE_RELATIONSHIPS_TABLE("_N_O_O_P_RelationshipTable"),
	/**
	 * @nw Choose a Save Type
	 */
	CHOOSE_A_SAVE_TYPE("NWTSave"),
	/**
	 * @nw Click Cancel
	 */
	CLICK_CANCEL("_N_O_O_P_Cancel"),
	/**
	 * @nw Click Close
	 */
	CLICK_CLOSE("_N_O_O_P_Close"),
	/**
	 * @nw Click Create Entity
	 */
	CLICK_CREATE_ENTITY("_N_O_O_P_create"),	
	/**
	 * @nw Use Current Application
	 */
	USE_CURRENT_APPLICATION("_N_O_O_P_CurrentApp"),
	/**
	 * @nw From Test Action
	 */
	FROM_TEST_ACTION("NWTVariableFromTestAction"),
	/**
	 * @nw From Application Detail
	 */
	FROM_APPLICATION_DETAIL("NWTVariableFromAppDetail"),
	/**
	 * @nw From Application List
	 */
	FROM_APPLICATION_LIST("NWTVariableFromAppList"),
	/**
	 * @nw From Variable
	 */
	FROM_VARIABLE("NWTVariableName"),
	/**
	 * @nw Delete Entity
	 */
	DELETE_ENTITY("_N_O_O_P_delete"),
	/**
	 * @nw Edit Entity
	 */
	EDIT_ENTITY("_N_O_O_P_edit"),
	/**
	 * @nw Unlink An Entity
	 */
	UNLINK_AN_ENTITY("_N_O_O_P_unlink"),
	/**
	 * @nw Refresh
	 */
	REFRESH("_N_O_O_P_Refresh"),
	/**
	 * @nw Input Field Action Name
	 */
	INPUT_FIELD_ACTION_NAME("NWTFieldActionName"),
	/**
	 * @nw Input the Tab Name
	 */
	INPUT_THE_TAB_NAME("NWTTabName"),
	/**
	 * @nw Filter Equal To Value Default
	 */
	FILTER_EQUAL_TO_VALUE_DEFAULT("_N_O_O_P_FilterEqualToValue"),
	/**
	 * @nw Filter Range From Value Default
	 */
	FILTER_RANGE_FROM_VALUE_DEFAULT("_N_O_O_P_FilterRangeFromValue"),
	/**
	 * @nw Filter Range To Value Default
	 */
	FILTER_RANGE_TO_VALUE_DEFAULT("_N_O_O_P_FilterRangeToValue"),
	/**
	 * @nw Filter Equal To Value Related
	 */
	FILTER_EQUAL_TO_VALUE_RELATED("NWTFilterRelated"),
	/**
	 * @nw Filter Range From Value Related
	 */
	FILTER_RANGE_FROM_VALUE_RELATED("NWTFilterRelatedRangeFrom"),
	/**
	 * @nw Filter Range To Value Related
	 */
	FILTER_RANGE_TO_VALUE_RELATED("NWTFilterRelatedRangeTo"),
	/**
	 * @nw Filter Equal To Value Join
	 */
	FILTER_EQUAL_TO_VALUE_JOIN("NWTFilterJoin"),
	/**
	 * @nw Filter Range From Value Join
	 */
	FILTER_RANGE_FROM_VALUE_JOIN("NWTFilterJoinRangeFrom"),
	/**
	 * @nw Filter Range To Value Join
	 */
	FILTER_RANGE_TO_VALUE_JOIN("NWTFilterJoinRangeTo"),
	/**
	 * @nw Add a New Org Unit Name in Module Settings
	 */
	ADD_A_NEW_ORG_UNIT_IN_MODULE_SETTINGS("_N_O_O_P_OrgUnit"),	
	/**
	 * @nw Create a New Global Word
	 */
	CREATE_A_NEW_GLOBAL_SETTING("_N_O_O_P_Global"),	
	/**
	 * @nw Click Composite Application Steps
	 */
	CLICK_COMPOSITE_APP_STEPS("NWTCompositeAppStep"),
	/**
	 * @nw Navigate Composite Application Step Right
	 */
	NAVIGATE_COMPOSITE_APP_STEP_RIGHT("_N_O_O_P_Right"),	
	/**
	 * @nw Navigate Composite Application Step Left
	 */
	NAVIGATE_COMPOSITE_APP_STEP_LEFT("_N_O_O_P_Left"),	
	/**
	 * @nw Multi Row Delete
	 */
	MULTI_ROW_DELETE("NWTMultiRowDelete"),
	/**
	 * @nw Validate Join Field
	 */
	VALIDATE_A_JOIN_FIELD("NWTValidateJoin"),
	/**
	 * @nw Validate Empty Field
	 */
	VALIDATE_AN_EMPTY_FIELD("NWTValidateEmpty"),
	/**
	 * @nw Validate Relational Field
	 */
	VALIDATE_A_RELATIONAL_FIELD("NWTValidateRelation"),
	/**
	 * @nw Create Multi Entity Form
	 */
	CREATE_MULTI_ENTITY_FORM("NWTCreateEntityForm"),
	/**
	 * @nw Create Multi Entity Tree
	 */
	CREATE_MULTI_ENTITY_TREE("NWTCreateEntityTree"),
	/**
	 * @nw Link Multi Entity Tree
	 */
	LINK_MULTI_ENTITY_TREE("NWTLinkEntityTree"),
	/**
	 * @nw Show Column
	 */
	SHOW_COLUMN("_N_O_O_P_ShowColumn"),
	/**
	 * @nw Hide Column
	 */
	HIDE_COLUMN("_N_O_O_P_HideColumn"),
	/**
	 * @nw Go To Next Record
	 */
	NEXT_RECORD("_N_O_O_P_NextRecord"),
	/**
	 * @nw Go To Previous Record
	 */
	PREVIOUS_RECORD("_N_O_O_P_PreviousRecord"),
	/**
	 * @nw Total Record Number Expected
	 */
	TOTAL_RECORD_NUMBER_EXPECTED("NWTTotalRecordNumber"),
	/**
	 * The semicolon sits on its own line so a new constant can be added with a trailing comma.
	 */
	;
	
	/**
	 * This string is the stored form of the option. Changing it means data already saved with the
	 * old string no longer resolves, while renaming the constant does not affect stored data.
	 */
	public final String value;
	
	/**
	 * Built once at class load. Every value must be unique, or toUnmodifiableMap throws and the
	 * enum cannot load.
	 */
	private static final Map<String,AutomationActionOption> valueMap=Stream.of(values())
			.collect(Collectors.toUnmodifiableMap(enumValue->enumValue.value, enumValue->enumValue));

	private AutomationActionOption(String value) {
		this.value=value;
	}
	
	@NwDataEnumValueOf
	public static AutomationActionOption getEnumFromValue(String value) {
		// Lookup is an exact, case-sensitive match with no prefix matching. "_N_O_O_P_Next" and
		// "_N_O_O_P_NextRecord" are separate keys, and "_N_O_O_P_create" matches only in
		// lowercase. An unknown value returns null, and a null argument makes the immutable map
		// throw NullPointerException.
		return valueMap.get(value);
	}
	
	@Override
	public String toString() {
		// Logging and string concatenation show the stored value. Enum.valueOf on this result
		// fails, so use getEnumFromValue instead.
		return value;
	}

}
