/*
 * Stand-in for the states of a performance-test (PSR) test run, kept in its record's Status.
 */
package net.sysaza.psr;

public enum PSRTestRunStatus {
    RUNNING_TESTS,
    TESTS_COMPLETED,
    ERROR
}
