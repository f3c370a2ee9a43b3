package net.sysaza.automation;

import java.util.ArrayList;

import org.bson.Document;

/**
 * This class handles formatting of information from a detail step into format required by the runner
 */
public class TestStep {
    /**
     * Keys that are absent give null. getDocument throws ClassCastException if the stored value is
     * not a document.
     */
    TestStep(Document doc) {
        this.group = doc.getString("NWATActionGroup");
        this.type = doc.getString("NWATActionType");
        this.option = doc.getString("NWATActionOption");
        this.optionData = doc.get("NWATActionOptionData", Document.class);
        this.key = doc.getString("NWATActionKey");
        this.value = doc.get("NWATActionValue", Document.class);
        this.workflowTable = doc.getString("NWATActionWorkflowTable");
        this.workflowValue = doc.get("NWATActionWorkflowValue", Document.class);
        this.disabled = doc.getBoolean("NWATActionDisabled");
    }

    /**
     * Calls methods to return fields for a single step
     *
     * @param indentStr     Optional indent
     * @param dataIndentStr Optional indent for data fields
     * @param miniApp       mini-app run
     * @param compositeApp  composite-app run
     * @return serialized fields
     */
    String getTestData(String indentStr, String dataIndentStr, boolean miniApp, boolean compositeApp) {
        // Builds an object literal in which strings are single-quoted and absent values are
        // written as undefined. Document fields are appended as JSON, unquoted.
        String testData = indentStr + "{\n" + dataIndentStr + "group: " + getGeneratedGroup() + ",\n";
        testData += dataIndentStr + "type: " + getGeneratedType() + ",\n";
        testData += dataIndentStr + "option: " + getGeneratedOption() + ",\n";
        testData += dataIndentStr + "optiondata: " + getGeneratedOptionData() + ",\n";
        testData += dataIndentStr + "key: " + getGeneratedKey() + ",\n";
        testData += dataIndentStr + "value: " + getGeneratedValue() + ",\n";
        testData += dataIndentStr + "workflowtable: " + getGeneratedWorkflowTable() + ",\n";
        testData += dataIndentStr + "workflowvalue: " + getGeneratedWorkflowValue() + ",\n";
        testData += dataIndentStr + "disabled: " + getDisabled() + ",\n";
        // appName is quoted without a null check, so an unset name renders as 'null'.
        testData += dataIndentStr + "appname: '" + getAppName() + "',\n";
        testData += dataIndentStr + "appsetting: '" + getAppSettings() + "',\n";
        testData += dataIndentStr + "miniapp: " + miniApp + ",\n";
        testData += dataIndentStr + "compositeapp: " + compositeApp + ",\n";
        testData += dataIndentStr + "stepSequence: " + getStepSequence() + ",\n";
        // testActionName must be set before this is called; escaping a null name throws
        // NullPointerException.
        testData += dataIndentStr + "testAction: '" + getTestActionName() + "',\n";
        testData += indentStr + "}";
        return testData;
    }

    /**
     * Returns the group in lowercase
     *
     * @return String[group]
     */
    public String getGroup() {
        // Throws NullPointerException when the step has no group. getGeneratedGroup keeps the
        // original case.
        return group.toLowerCase();
    }

    /**
     * @return String[key]
     */
    public String getKey() {
        return key;
    }

    /**
     * @return Object[value]
     */
    public Object getValue() {
        return value;
    }

    /**
     * A raw form value takes precedence over value. A String value loses its first and last
     * characters, so "'abc'" yields "abc", and a string shorter than two characters throws
     * StringIndexOutOfBoundsException.
     */
    String getFormValueRaw() {
        if (formValueRaw == null && value == null) {
            return null;
        }
        if (formValueRaw != null) {
            return processEscapeCharacters(formValueRaw.toJson());
        }
        if (value instanceof ArrayList) {
            // Single quotes in the list's string form are escaped.
            return value.toString().replace("'", "\\'");
        }
        if (value instanceof String) {
            return value.toString().substring(1, value.toString().length() - 1);
        }
        return value.toString();
    }

    static String processEscapeCharacters(String s) {
        // Backslashes are doubled first so that the backslashes added by the later replacements
        // are not doubled again. For example, it's becomes it\'s.
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\t", "\\t").replace("\r", "\\r").replace("\b", "\\b").replace("\f", "\\f");
    }

    /**
     * @return Boolean[disabled]
     */
    public Boolean getDisabled() {
        return disabled;
    }

    /**
     * @return String[type]
     */
    public String getType() {
        // Throws NullPointerException when the step has no type.
        return type.toLowerCase();
    }

    /**
     * Removes 'NWT' and '_N_O_O_P_' from values and converts to lowercase.
     *
     * @return String[option]
     */
    String getOption() {
        // For example, "NWTClick" becomes "click".
        return option != null ?
                option.replace("NWT", "").replace("_N_O_O_P_", "").toLowerCase() :
                null;
    }

    /**
     * @return String[workflow table]
     */
    String getWorkflowTable() {
        return workflowTable;
    }

    /**
     * @return Object[workflow value]
     */
    Object getWorkflowValue() {
        return workflowValue;
    }

    /**
     * @return Document[option data]
     */
    Document getOptionData() {
        return optionData;
    }

    private String getGeneratedGroup() {
        return group != null ?
                "'" + group + "'" :
                "undefined";
    }

    private String getGeneratedType() {
        return type != null ?
                "'" + type + "'" :
                "undefined";
    }

    private String getGeneratedOption() {
        // Emits the cleaned, lowercased option, unlike the group and type output, which keep their
        // stored case.
        return option != null ?
                "'" + getOption() + "'" :
                "undefined";
    }

    private Object getGeneratedOptionData() {
        return optionData != null ?
                optionData.toJson() :
                "undefined";
    }

    private String getGeneratedKey() {
        return key != null ?
                "'" + key + "'" :
                "undefined";
    }

    private Object getGeneratedValue() {
        return value != null ?
                ((Document) value).toJson() :
                "undefined";
    }

    private String getGeneratedWorkflowTable() {
        return workflowTable != null ?
                "'" + workflowTable + "'" :
                "undefined";
    }

    private Object getGeneratedWorkflowValue() {
        return workflowValue != null ?
                ((Document) workflowValue).toJson() :
                "undefined";
    }

    /**
     * @return String[appName] application name
     */
    String getAppName() {
        return appName;
    }

    /**
     * @return String[appSettings] application settings
     */
    String getAppSettings() {
        return appSettings != null ?
                appSettings :
                "";
    }

    /**
     * @return Integer[stepSequence]
     */
    Integer getStepSequence() {
        // An unset sequence is emitted as 0.
        return stepSequence != null ?
                stepSequence :
                0;
    }

    /**
     * @return String[testActionName] action name
     */
    String getTestActionName() {
        return processEscapeCharacters(testActionName);
    }

    private String group;
    private String type;
    private String option;
    private Document optionData;
    private String key;
    private Object value;
    private Document formValueRaw = null;
    private Boolean disabled;
    private String workflowTable;
    private Object workflowValue;
    private String appName;
    private String appSettings;
    private Integer stepSequence;
    private String testActionName;

    /**
     * Sets the app name
     *
     * @param name string value of app name
     */
    void setAppName(String name) {
        this.appName = name;
    }

    /**
     * Sets the app setting
     *
     * @param setting string value of app setting
     */
    void setAppSetting(String setting) {
        this.appSettings = setting;
    }

    /**
     * Sets the step sequence
     *
     * @param testDataStepSequence integer value of step sequence
     */
    void setStepSequence(Integer testDataStepSequence) {
        this.stepSequence = testDataStepSequence;
    }

    /**
     * Sets the test action name
     *
     * @param actionName string of test action name
     */
    void setTestActionName(String actionName) {
        this.testActionName = actionName;
    }
}
