package net.sysaza.dataaccess.copyservice;

import java.util.List;

/**
 * What instantiating a template made: the template's name, the table and detail tables written
 * and the new record's id.
 */
public class TemplateInstantiationResults {

    private final String templateName;
    private final String tableName;
    private final List<String> detailTables;
    private final String instantiatedRecordId;

    public TemplateInstantiationResults(String templateName, String tableName, List<String> detailTables, String instantiatedRecordId) {
        this.templateName = templateName;
        this.tableName = tableName;
        this.detailTables = detailTables;
        this.instantiatedRecordId = instantiatedRecordId;
    }

    public String getTemplateName() {
        return templateName;
    }

    public String getTableName() {
        return tableName;
    }

    public List<String> getDetailTables() {
        return detailTables;
    }

    public String getInstantiatedRecordId() {
        return instantiatedRecordId;
    }
}
