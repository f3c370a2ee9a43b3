package net.sysaza.automation;

/**
 * Enum for test action results.
 */
public enum Passed {
    /**
     * Test passed.
     */
    PASSED,
    /**
     * Test failed.
     */
    FAILED,
    /**
     * Test was not run.
     */
    SKIPPED
}
