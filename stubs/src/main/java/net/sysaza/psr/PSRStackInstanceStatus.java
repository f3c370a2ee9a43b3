/*
 * Stand-in for the states of a performance-test (PSR) stack instance, kept in its record's Status.
 */
package net.sysaza.psr;

public enum PSRStackInstanceStatus {
    READY,
    RUNNING_TESTS
}
