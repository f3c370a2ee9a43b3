/*
 * Requires report batch parameter types to supply a non-null report execution id.
 */
package net.sysaza.reporting.executions;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface ReportExecutionBatchParameters {
    @NonNull
    String getReportExecutionId();
}
