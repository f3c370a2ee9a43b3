package net.sysaza.debugging;

/**
 * The state of a debugger job as the debugger client sees it.
 */
public enum DebugStatus {
    PENDING("Pending"),
    RUNNING("Running"),
    COMPLETED("Completed");

    private final String value;

    DebugStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
