/*
 * Stored parameters of a template instantiation job. The two-argument constructor fills the inputs
 * and a placeholder name. The job later sets the real name once the record is read; after a
 * successful copy it replaces the name and fills in the tables and the new record id. getSummary
 * reads whichever template name is current.
 */
package net.sysaza.templates.batch;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.batch.SerialBatchJobParameters;
import net.sysaza.dataaccess.copyservice.TemplateInstantiationResults;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

@NwDataEnabled
public class InstantiateTemplateBatchJobParameters implements SerialBatchJobParameters {

    @NwDataField(key = "TemplateNwId")
    private String templateNwId;

    @NwDataField(key = "TemplateAppName")
    private String appName;

    @NwDataField(key = "TemplateName")
    private String templateName;

    @NwDataField(key = "MainTableName")
    private String tableName;

    @NwDataField(key = "DetailTables")
    private List<String> detailTables;

    @NwDataField(key = "InstantiatedRecordNwId")
    private String instantiatedRecordId;

    public InstantiateTemplateBatchJobParameters() {}

    public InstantiateTemplateBatchJobParameters(String templateNwId, String appName) {
        this.templateNwId = templateNwId;
        this.appName = appName;
        // Placeholder that stays in the summary if the job fails before the template record is
        // read.
        this.templateName = "[template name unknown]";
    }

    public String getSummary(NwContext nwCtx) {
        // The context argument is not used. For example, appName Orders and template Weekly give:
        // New Orders record created based on the template record: "Weekly".
        return "New " + appName + " record created based on the template record: \"" + templateName + "\"";
    }

    public String getTemplateNwId() {
        return templateNwId;
    }

    public String getAppName() {
        return appName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public void updateParameters(TemplateInstantiationResults templateInstantiationResults) {
        this.templateName = templateInstantiationResults.getTemplateName();
        this.tableName = templateInstantiationResults.getTableName();
        // The detail table names are copied into a new ArrayList, so these parameters hold their
        // own list.
        this.detailTables = new ArrayList<>(templateInstantiationResults.getDetailTables());
        this.instantiatedRecordId = templateInstantiationResults.getInstantiatedRecordId();
    }
}
