package net.sysaza.logicblocktestharness;

/**
 * Various options to control when individual containers will be committed during a test runs.
 */
public enum LogicBlockTestContainerOption {
    // Do not commit any containers, used for long lasting actions or rules that need to
    // "wait" to commit for trigger or finishTransaction.
    NO_COMMIT("NO_COMMIT"),

    // Individual containers commit after the test is run
    AFTER_TEST("AFTER_TEST");

    /**
     * The stored string always equals the constant's name.
     */
    private final String option;

    private LogicBlockTestContainerOption(String option) {
        this.option = option;
    }

    /**
     * Lookup ignores case, so "after_test" gives AFTER_TEST. An unknown name throws
     * IllegalArgumentException.
     */
    public static LogicBlockTestContainerOption buildOption(String lookupOption) {
        return LogicBlockTestContainerOption.valueOf(lookupOption.toUpperCase());
    }

    public String getOption() {
        return option;
    }
}
