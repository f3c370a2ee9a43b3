/*
 * Carries the inputs of a composable report batch job: the data source with an optional filter and
 * sort, the section list, the report definition JSON and the id of the report execution being run.
 * The full constructor rejects null for its four required values. Resolvers, the attachment
 * handler and the output flag can only be set afterwards through setters. The summary is not
 * stored but is read from the report execution each time it is requested.
 */
package net.sysaza.reporting.executions;

import java.util.List;
import java.util.Objects;

import net.sysaza.batch.ParallelBatchJobParameters;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.composablereports.ComposableReportResolver;
import net.sysaza.reporting.composablereports.ComposableReportSection;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@NwDataEnabled
@SuppressWarnings("checkstyle:JavadocVariable")
public class ComposableReportBatchJobParameters
  implements ParallelBatchJobParameters, ReportExecutionBatchParameters {

  @NwDataField(key = "DataSource", required = true)
  private Document dataSource;

  @NwDataField(key = "DataSourceFilter", required = false)
  private Document dataSourceFilter;

  @NwDataField(key = "DataSourceSort", required = false)
  private List<String> dataSourceSort;

  @NwDataField(key = "ComposableSections", required = true)
  private List<ComposableReportSection> composableReportSections;

  @NwDataField(key = "ComposableReportJson", required = true)
  private Document composableReportJson;

  @NwDataField(key = "ReportExecutionId", required = true)
  private String reportExecutionId;

  @NwDataField(key = "Resolvers", required = false)
  private List<ComposableReportResolver> resolvers;

  @NwDataField(key = "BusinessDataAttachmentHandler", required = false)
  private ReportBusinessDataAttachmentHandler businessDataAttachmentHandler;

  /**
   * This is a primitive field, so it reads false until setShouldGenerateOutput is called,
   * including after the no-argument constructor.
   */
  @NwDataField(key = "ShouldGenerateOutput", required = false)
  private boolean shouldGenerateOutput;

  /**
   * Leaves every object field null and the output flag false, including the fields declared
   * required above.
   */
  public ComposableReportBatchJobParameters() {
  }

  public ComposableReportBatchJobParameters(
    @NonNull final Document dataSource,
    @Nullable final Document dataSourceFilter,
    @Nullable final List<String> dataSourceSort,
    @NonNull final List<ComposableReportSection> compositeSections,
    @NonNull final Document composableReportJson,
    @NonNull final String reportExecutionId) {
    // Each required argument is checked just before it is stored, so a null fails with
    // NullPointerException carrying the given message. The filter and sort may be null.
    Objects.requireNonNull(dataSource, "data source for the composite report CANNOT be null");
    this.dataSource = dataSource;
    this.dataSourceFilter = dataSourceFilter;
    this.dataSourceSort = dataSourceSort;
    Objects.requireNonNull(compositeSections, "composite report sections CANNOT be null");
    composableReportSections = compositeSections;
    Objects.requireNonNull(composableReportJson, "Composable report json CANNNOT be null");
    this.composableReportJson = composableReportJson;
    Objects.requireNonNull(reportExecutionId,
      "report execution id for the composite report CANNOT be null");
    this.reportExecutionId = reportExecutionId;
  }

  /**
   * Looks the execution up by reportExecutionId on every call, with nothing cached in this object.
   */
  @Override
  public @NonNull
  String getSummary(NwContext nwCtx) {
    // The summary is taken from the notification summary of the report execution.
    return ReportBatchJobUtilities
      .getReportExecutionById(nwCtx, reportExecutionId)
      .getNotificationSummary();
  }

  /**
   * Resolvers stay null, not an empty list, when this setter is never called.
   */
  public void setResolvers(@NonNull final List<ComposableReportResolver> resolvers) {
    this.resolvers = resolvers;
  }

  public void setDataSourceFilter(Document dataSourceFilter) {
    this.dataSourceFilter = dataSourceFilter;
  }

  public void setBusinessDataAttachmentHandler(ReportBusinessDataAttachmentHandler businessDataAttachmentHandler) {
    this.businessDataAttachmentHandler = businessDataAttachmentHandler;
  }

  public void setShouldGenerateOutput(boolean shouldGenerateOutput) {
    this.shouldGenerateOutput = shouldGenerateOutput;
  }

  public @NonNull Document getDataSource() {
    return dataSource;
  }

  /**
   * The filter and sort may be null. The filter can also be replaced after construction through
   * its setter.
   */
  public Document getDataSourceFilter() {
    return dataSourceFilter;
  }

  public List<String> getDataSourceSort() {
    return dataSourceSort;
  }

  public @NonNull List<ComposableReportSection> getComposableReportSections() {
    return composableReportSections;
  }

  public @NonNull Document getComposableReportJson() {
    return composableReportJson;
  }

  @Override
  public @NonNull String getReportExecutionId() {
    return reportExecutionId;
  }

  public List<ComposableReportResolver> getResolvers() {
    return resolvers;
  }

  public ReportBusinessDataAttachmentHandler getBusinessDataAttachmentHandler() {
    return businessDataAttachmentHandler;
  }

  public boolean reportShouldGenerateOutput() {
    return shouldGenerateOutput;
  }

}
