package net.sysaza.metadata.listlookups;

/**
 * The types of a data item, as stored in its DataItemType field.
 */
public enum DataItemType {
    Text,
    Number,
    Integer,
    Boolean,
    Date,
    DateTime,
    Time,
    Email,
    Phone,
    Link,
    Lookup,
    TableLookup,
    Address,
    Name,
    Currency,
    ZnwWorkflowInstance;

    public String getValue() {
        return name();
    }

    /**
     * The type of that stored value; null when there is none.
     */
    public static DataItemType getEnum(String value) {
        for (DataItemType type : values()) {
            if (type.name().equals(value)) {
                return type;
            }
        }
        return null;
    }
}
