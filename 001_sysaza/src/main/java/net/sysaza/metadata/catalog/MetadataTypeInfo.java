package net.sysaza.metadata.catalog;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

/**
 * A kind of metadata: its plural name, the table holding it and the field naming each record.
 */
@NwDataEnabled
public class MetadataTypeInfo {

    @NwDataField(key = "PluralName")
    private String pluralName;

    @NwDataField(key = "TableName")
    private String tableName;

    @NwDataField(key = "UniqueKey")
    private String uniqueKey;

    public MetadataTypeInfo() {
    }

    public MetadataTypeInfo(String pluralName, String tableName, String uniqueKey) {
        this.pluralName = pluralName;
        this.tableName = tableName;
        this.uniqueKey = uniqueKey;
    }

    public String getPluralName() {
        return pluralName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }
}
