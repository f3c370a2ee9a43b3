/*
 * Declares how report runs are handed to batch jobs. Two overloads queue an existing report
 * execution by its id: one with an optional message definition and payload, the other with other
 * job ids and submission parameters. A third queues a composable report from its data source,
 * filter, sort, sections and JSON definition. Every method takes the caller's context and may
 * throw NwException.
 */
package net.sysaza.reporting.executions;

import java.util.Collection;
import java.util.List;

import net.sysaza.composer.JCJobSubmissionParams;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.composablereports.ComposableReportSection;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Queues report runs as batch jobs; each method returns the job id.
 */
public interface ReportBatchService {

    /**
     * messageDefName and messagePayload may each be null.
     */
    @NonNull String queueReportBatchJob(@NonNull NwContext nwCtx, String reportExecutionId, @Nullable String messageDefName,
                                        @Nullable Document messagePayload) throws NwException;

    @NonNull String queueReportBatchJob(@NonNull NwContext nwCtx, String reportExecutionId, Collection<String> dependencyJobIds,
                                        JCJobSubmissionParams jobSubmissionParams) throws NwException;

    /**
     * The only method that takes the composable report's full definition rather than queueing by
     * execution id alone.
     */
    @NonNull String queueComposableReportBatchJob(@NonNull NwContext nwCtx, Document dataSource, Document dataSourceFilter,
                                                  List<String> dataSourceSort, List<ComposableReportSection> compositeSections,
                                                  Document composableReportJson, String reportExecutionId) throws NwException;
}
