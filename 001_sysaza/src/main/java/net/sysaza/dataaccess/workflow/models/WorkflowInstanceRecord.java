package net.sysaza.dataaccess.workflow.models;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

/**
 * The workflow state a record carries under znwWorkflowInstance.
 */
@NwDataEnabled
public class WorkflowInstanceRecord {

    @NwDataField(key = "WorkflowCurrentStateType")
    private String currentStateType;

    public String getCurrentStateType() {
        return currentStateType;
    }
}
