/*
 * Carries one data item's value together with the settings that say how to show it: its type,
 * lookup details, number precision and format, and duration rules. Callers fill it through the
 * setters. getValueAsString turns the value into text, with compound document values written as
 * JSON. The NwDataField keys are the names the fields are mapped under, and two of them differ
 * from the Java field names.
 */
package net.sysaza.metadata.dataitemtypes;

import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.metadata.listlookups.ListLookupType;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.bson.Document;

/**
 * A value together with how its data item shows it (type, lookup, precision, format).
 */
@NwDataEnabled
public class NwChameleonObject {

    @NwDataField(key = "dataItemName")
    private String dataItemName;
    @NwDataField(key = "dataItemType")
    private DataItemType dataItemType;
    /**
     * Mapped under the key dataItemValue, not value. It can hold any object, including a BSON
     * Document for compound values, and is set only through setValues.
     */
    @NwDataField(key = "dataItemValue")
    private Object value;
    @NwDataField(key = "lookupType")
    private ListLookupType lookupType;
    /**
     * Mapped under the key isLookup. Like the other boolean flags, it defaults to false when never
     * set.
     */
    @NwDataField(key = "isLookup")
    private boolean lookup;
    @NwDataField(key = "lookupName")
    private String lookupName;
    /**
     * Only meaningful for table lookups. It is kept together with the related schema below and
     * both are exposed through getters.
     */
    @NwDataField(key = "tableLookupRelatedField")
    private String tableLookupRelatedField;
    @NwDataField(key = "tableLookupRelatedSchema")
    private String tableLookupRelatedSchema;
    @NwDataField(key = "typeAheadFieldName")
    private String typeAheadFieldName;
    /**
     * The precisions are Integer rather than int, so null stays distinct from an explicit zero
     * when nothing was set.
     */
    @NwDataField(key = "dataPrecision")
    private Integer dataPrecision;
    @NwDataField(key = "displayPrecision")
    private Integer displayPrecision;
    @NwDataField(key = "numberCommaSeparated")
    private boolean numberCommaSeparated;
    @NwDataField(key = "numberPercent")
    private boolean numberPercent;
    @NwDataField(key = "fieldFormat")
    private String fieldFormat;
    @NwDataField(key = "timeAsDuration")
    private boolean timeAsDuration;
    /**
     * Unlike the boolean duration flags, this is an Integer that stays null until set.
     */
    @NwDataField(key = "durationDecimalPrecision")
    private Integer durationDecimalPrecision;
    @NwDataField(key = "durationRoundingStrategy")
    private String durationRoundingStrategy;
    @NwDataField(key = "durationLowestPrecision")
    private String durationLowestPrecision;
    @NwDataField(key = "durationHighestPrecision")
    private String durationHighestPrecision;
    @NwDataField(key = "allowNegativeDuration")
    private boolean allowNegativeDuration;

    public NwChameleonObject() {
    }

    /**
     * Returns the same field as getDataItemType, so both getters always agree.
     */
    public DataItemType getType() {
        return dataItemType;
    }

    public DataItemType getDataItemType() {
        return dataItemType;
    }

    public void setDataItemType(DataItemType dataItemType) {
        this.dataItemType = dataItemType;
    }

    public String getDataItemName() {
        return dataItemName;
    }

    public void setDataItemName(String dataItemName) {
        this.dataItemName = dataItemName;
    }

    /**
     * Stores a single object as the value, replacing any earlier one.
     */
    public void setValues(Object value) {
        this.value = value;
    }

    /**
     * The value as text: a compound value (a document) as its JSON, null as null.
     */
    public String getValueAsString() {
        // A missing value gives null, not the text "null".
        if (value == null) {
            return null;
        }
        // A Document becomes its JSON text and anything else uses toString. For example, an
        // Integer 42 gives "42", and a Document with field a = 1 gives a JSON object holding a.
        return value instanceof Document ? ((Document) value).toJson() : value.toString();
    }

    public void setLookupType(ListLookupType lookupType) {
        this.lookupType = lookupType;
    }

    public void setLookup(boolean lookup) {
        this.lookup = lookup;
    }

    public void setLookupName(String lookupName) {
        this.lookupName = lookupName;
    }

    public String getTableLookupRelatedField() {
        return tableLookupRelatedField;
    }

    public void setTableLookupRelatedField(String tableLookupRelatedField) {
        this.tableLookupRelatedField = tableLookupRelatedField;
    }

    public String getTableLookupRelatedSchema() {
        return tableLookupRelatedSchema;
    }

    public void setTableLookupRelatedSchema(String tableLookupRelatedSchema) {
        this.tableLookupRelatedSchema = tableLookupRelatedSchema;
    }

    public void setTypeAheadFieldName(String typeAheadFieldName) {
        this.typeAheadFieldName = typeAheadFieldName;
    }

    public void setDataPrecision(Integer dataPrecision) {
        this.dataPrecision = dataPrecision;
    }

    public void setDisplayPrecision(Integer displayPrecision) {
        this.displayPrecision = displayPrecision;
    }

    public void setNumberCommaSeparated(boolean numberCommaSeparated) {
        this.numberCommaSeparated = numberCommaSeparated;
    }

    public void setNumberPercent(boolean numberPercent) {
        this.numberPercent = numberPercent;
    }

    public void setFieldFormat(String fieldFormat) {
        this.fieldFormat = fieldFormat;
    }

    public void setTimeAsDuration(boolean timeAsDuration) {
        this.timeAsDuration = timeAsDuration;
    }

    public void setDurationDecimalPrecision(Integer durationDecimalPrecision) {
        this.durationDecimalPrecision = durationDecimalPrecision;
    }

    public void setDurationRoundingStrategy(String durationRoundingStrategy) {
        this.durationRoundingStrategy = durationRoundingStrategy;
    }

    public void setDurationLowestPrecision(String durationLowestPrecision) {
        this.durationLowestPrecision = durationLowestPrecision;
    }

    public void setDurationHighestPrecision(String durationHighestPrecision) {
        this.durationHighestPrecision = durationHighestPrecision;
    }

    public void setAllowNegativeDuration(boolean allowNegativeDuration) {
        this.allowNegativeDuration = allowNegativeDuration;
    }
}
