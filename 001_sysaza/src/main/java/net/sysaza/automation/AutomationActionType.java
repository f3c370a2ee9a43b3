/*
 * Defines each kind of automation step as a constant bound to a lowercase text token. A map from
 * token to constant is built once when the class loads, and getEnumFromValue uses it to turn a
 * stored token back into its constant. toString returns the token, so printing a constant and
 * looking it up again gives the same constant. Three predicates sort some of the constants into
 * set, navigate and validate groups.
 */
package net.sysaza.automation;

import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sysaza.utilities.data.NwDataEnumValueOf;

public enum AutomationActionType {
	COMMENT("comment"),
	SET_APPLICATION("setapplication"),
	SET_ROW_INDEX("setrowindex"),
	SET_TABLE("settable"),
	FILTER_A_COLUMN("filter"),
	SWITCH_TO_A_DIFFERENT_PAGE("page"),
	SWITCH_NUMBER_OF_RECORDS_SHOWN("paginate"),
	SORT_A_COLUMN("sort"),
	VALIDATE_A_ROW_FIELD("validaterow"),
	VALIDATE_A_ROW_FOOTER_FIELD("validatefooter"),
	VALIDATE_A_RECORD_CREATION("validaterowcreated"),
	VALIDATE_A_RECORD_DELETION("validaterowdeleted"),
	REORDER_COLUMNS("reordercolumns"),
	RESIZE_COLUMNS("resizecolumns"),
	ADD_A_RECORD("addrecord"),
	SET_VARIABLE("setvariable"),
	SET_A_FIELD_ON_RECORD("setrow"),
	REPOSITION_RECORD_ON_TABLE("move"),
	SET_A_BRANCH_PATH("branchpath"),
	PERFORM_A_TREE_ACTION("treeaction"),
	NAVIGATE_TO_AN_APPLICATION("navigate"),
	NAVIGATE_HOME("clickhome"),
	CLOSE_A_DIALOG("closedialog"),
	PERFORM_A_FORM_ACTION("formaction"),
	RELATIONSHIP_ENTITY_FORM_ACTION("relationship-entity-formaction"),
	IMPORT_A_TEST_ACTION("importaction"),
	PERFORM_AN_ATTACHMENT_ACTION("attachments"),
	SET_A_VALUE("set"),
	CLEAR_A_VALUE("clearvalue"),
	CLEAR_ADVANCED_LIST_FILTER_HEADER("clearheader"),
	VALIDATE_A_ROW_FIELD_ON_SUBTABLE("validatesubtable"),
	CLICK_FIELD_ACTION("fieldaction"),
	SAVE_ROW("saverow"),
	CLICK_SPECIFIC_TAB("clicktab"),
	UNLINK_LIST_DETAIL_LIST("unlink"),
	FILTER_ADVANCED_LIST_HEADER("filterheader"),
	WAIT_FOR_ASYNC_OPERATIONS_TO_FINISH("waitforasync"),
	WAIT_FOR_WORKFLOW("waitforworkflow"),
	FILTER_WORKFLOW("workflowfilter"),
	VALIDATE_A_FIELD("validate"),
	SET_A_WORKFLOW("workflowset"),
	VALIDATE_A_WORKFLOW("workflowvalidate"),
	EDIT_A_RECORD("edit"),
	PERFORM_A_ROW_ACTION("action"),
	DELETE_A_RECORD("delete"),
	MULTI_ROW_ACTION("multirowaction"),
	CLEAR_FILTERS("clearfilter"),
	FORM_ACTION_COMPOSITE("actioncomposite"),
	SET_COMPOSITE_APP_STEP("setcomposite"),
	FILTER_TREE("filtertree"),
	ADD_LINKED_ENTITY("addlinkedentity"),
	VALIDATE_FIELD_IN_HEADER_OF_ADVANCED_LIST("validateadvanced"),
	VALIDATE_ERROR_MESSAGE("validateerror"),
	SET_CONTEXT_IGNORE_ERROR("setignoreerr"),
	LAUNCH_SEARCH_APP("launchsearchapp"),
	SHOW_HIDE_COLUMN("showhidecolumn"),
	RESET_DETAIL_LIST("resetdetaillist"),
	LOAD_DETAIL_LIST("loaddetaillist"),
	FIELD_HIDDEN("fieldhidden"),
	FIELD_SHOWN("fieldshown"),
	CHECK_ENABLED("checkenabled"),
	CHECK_DISABLED("checkdisabled"),
	FIELD_VALUE("fieldvalue"),
	VALIDATE_TOTAL_RECORD_NUMBER("validatetotalrecordnumber");
	
    private static final Map<String, AutomationActionType> valueMap;
    static {
        // Every token must be distinct: toUnmodifiableMap throws IllegalStateException on a
        // duplicate key, which would fail class initialization. A new constant therefore needs a
        // token no other constant uses.
        valueMap = Stream.of(AutomationActionType.values())
                .collect(Collectors.toUnmodifiableMap(enumValue -> enumValue.value, enumValue -> enumValue));
    }	
	
	public final String value;
	
	private AutomationActionType(String value) {
		this.value = value;
	}

    /**
     * Returns the enumeration item for a given value.
     *
     * @param value known enumeration value
     * @return AutomationActionType
     */
    @NwDataEnumValueOf
    public static AutomationActionType getEnumFromValue(String value) {
    	// The match is exact and case-sensitive: "filter" returns FILTER_A_COLUMN, while "Filter"
    	// or any unlisted token returns null, so callers must handle null.
    	return valueMap.get(value);
    }

	@Override
	public String toString() {
		// Returns the token, not the constant name; use name() for "FILTER_A_COLUMN".
		// getEnumFromValue(x.toString()) gives back x for every constant.
		return value;
	}
	
	/**
	 * True for exactly three constants: SET_A_VALUE, SET_A_FIELD_ON_RECORD and SET_A_WORKFLOW.
	 */
	public boolean isSetStep() {
		return this == SET_A_VALUE || this == SET_A_FIELD_ON_RECORD || this == SET_A_WORKFLOW;
	}
	
	/**
	 * SET_COMPOSITE_APP_STEP counts as navigation here, along with the two NAVIGATE_ constants.
	 */
	public boolean isNavigateStep() {
		return this == NAVIGATE_TO_AN_APPLICATION
				|| this == NAVIGATE_HOME
				|| this == SET_COMPOSITE_APP_STEP;
	}
	
	/**
	 * Covers eight constants. VALIDATE_ERROR_MESSAGE and VALIDATE_TOTAL_RECORD_NUMBER are not
	 * among them and return false.
	 */
	public boolean isValidateStep() {
		return this == VALIDATE_A_FIELD
				|| this == VALIDATE_A_ROW_FIELD
				|| this == VALIDATE_A_ROW_FOOTER_FIELD
				|| this == VALIDATE_A_RECORD_CREATION
				|| this == VALIDATE_A_RECORD_DELETION
				|| this == VALIDATE_A_ROW_FIELD_ON_SUBTABLE
				|| this == VALIDATE_A_WORKFLOW
				|| this == VALIDATE_FIELD_IN_HEADER_OF_ADVANCED_LIST;
	}
}
