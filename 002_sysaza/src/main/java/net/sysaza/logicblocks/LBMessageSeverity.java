package net.sysaza.logicblocks;

/**
 * The severity of a logic block message, as its ErrorType list value.
 */
public enum LBMessageSeverity {
    ERROR("Error"),
    WARN("Warn"),
    INFO("Info"),
    SUCCESS("Success");

    private final String listLookupValue;

    LBMessageSeverity(String listLookupValue) {
        this.listLookupValue = listLookupValue;
    }

    public String getListLookupValue() {
        return listLookupValue;
    }
}
