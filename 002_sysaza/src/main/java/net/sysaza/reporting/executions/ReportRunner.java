/*
 * Runs a single report execution.
 */
package net.sysaza.reporting.executions;

import net.sysaza.utilities.exceptions.NwException;

interface ReportRunner {
    void runReport() throws NwException;
}
