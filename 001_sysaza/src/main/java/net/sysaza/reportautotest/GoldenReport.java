package net.sysaza.reportautotest;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.sysaza.automation.AutomationAttachmentUtils;
import net.sysaza.automation.NwSysAutomationException;
import net.sysaza.dataaccess.attachment.AttachmentCrossReference;
import net.sysaza.logicblocktestharness.TestTenantEnvironmentController;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.executions.ReportExecution;
import net.sysaza.reporting.types.ReportExecutionStatus;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.io.FilenameUtils;
import org.bson.Document;

/**
 * Task for generating the golden report.
 */
public class GoldenReport extends ReportAutoTestTask {
  private final String reportExecutionId;

  public GoldenReport(NwContext nwCtx, ReportAutoTestExecution testExecution) {
    super(nwCtx, testExecution);
    this.reportExecutionId = testExecution.getReportExecutionId();
  }

  @Override
  public boolean run() {
    boolean success = false;
    try {
      updateProgressAndCheckTermination(ReportAutoTestConstants.PROGRESS_GENERATING);
      final ReportAutoTestSystemAction action = testExecution.getAction();
      switch (action) {
        case GEN_GOLDEN:
          generateFromReportExecution();
          break;
        case GEN_GOLDEN_ATTACHMENT:
          generateFromAttachment();
          break;
        case SAVE_SILVER:
          saveSilverReport();
          break;
        case DISCARD_SILVER:
          discardSilverReport();
          break;
        default:
          throw new NwSysAutomationException(NwSysAutomationException.ErrorCode.NOT_SUPPORTED,
              action.toString());
      }

      testResult.setStatus(ReportAutoTestStatus.PASSED);
      testResult.setNotificationDetails(ReportAutoTestConstants.GOLDEN_FILE_JOB_SUCCEED);
      success = true;
      nwCtx.commit();
    } catch (NwException nwEx) {
      testResult.setStatus(ReportAutoTestStatus.FAILED);
      testResult.setName(
          this.testDefinition.getReportTestName() + " "
              + ReportAutoTestConstants.GOLDEN_FILE_JOB_FAILED);
      testResult.setNotificationDetails(nwEx.getMessage());

      final Document exInfo = new Document();
      // Error messages are rendered in the context's locale. The stack trace is stored as a single
      // string.
      exInfo.put("Errors", nwEx.getMessageList(nwCtx.getLocale()).stream()
          .map(FormattedErrorMessage::toEndpointContractDocument).collect(Collectors.toUnmodifiableList()));
      exInfo.put("StackTrace", Arrays.toString(nwEx.getStackTrace()));
      testResult.setDebugDoc(exInfo);
    }

    return success;
  }

  /**
   * Method to generate golden report from Report Execution ID.
   *
   * @throws NwException on proprietary error condition
   */
  void generateFromReportExecution() throws NwException {
    // Generation takes two calls. Step 0 starts the report run. Any later step reads the finished
    // execution. On step 0, cleanup runs only if starting the run fails; on the later step it
    // always runs.
    if (testExecution.getStep() == 0) {
      try {
        // The step is advanced before runReport, so it stays advanced even when runReport throws.
        testExecution.incrementStep();
        runReport();
      } catch (NwException nwEx) {
        cleanup();
        throw nwEx;
      }
    } else {
      try {
        completeGenerationFromExecution();
      } finally {
        cleanup();
      }
    }
  }

  /**
   * Method to determine whether the golden file exists on the given record in the table
   *
   * @throws NwException on command execution error
   */
  void generateFromAttachment() throws NwException {
    final List<AttachmentCrossReference> attachments = AutomationAttachmentUtils
        .getAttachments(nwCtx, ReportAutoTestConstants.TABLE, testDefinition.getNwId());

    boolean goldenFileFound = false;

    for (final AttachmentCrossReference attachment : attachments) {
      final String originalAttachmentName = attachment.getAttachmentName();
      // Only the exact name golden.nwjson counts, and the first match ends the search.
      if (ReportAutoTestConstants.GOLDEN_FILE_NAME.equals(originalAttachmentName)) {
        testDefinition.setSetupComplete(true);
        goldenFileFound = true;
        break;
      }
    }

    // Without a golden file this throws before the record is updated, so setup stays incomplete.
    if (!goldenFileFound) {
      throw new NwSysAutomationException(
          NwSysAutomationException.ErrorCode.GOLDEN_REPORT_NOT_FOUND);
    }

    testDefinition.updateRecord(nwCtx);
  }

  /**
   * Method to set the silver report attachment as the golden report
   *
   * @throws NwException on command execution error
   */
  void saveSilverReport() throws NwException {
    final String nwId = testDefinition.getNwId();
    final List<AttachmentCrossReference> allAttachments =
        AutomationAttachmentUtils.getAttachments(nwCtx, ReportAutoTestConstants.TABLE, nwId);

    // Clear any existing golden report.
    for (final AttachmentCrossReference attachment : allAttachments) {
      // Any attachment whose base name is "golden" is deleted, whatever its extension. For
      // example, both golden.nwjson and golden.pdf are removed.
      String attachmentName = attachment.getAttachmentName();
      String attachmentBaseName = FilenameUtils.getBaseName(attachmentName);
      if (ReportAutoTestConstants.GOLDEN_NAME.equals(attachmentBaseName)) {
        AutomationAttachmentUtils.deleteAttachment(nwCtx, ReportAutoTestConstants.TABLE, nwId,
            attachmentName);
      }
    }

    // Rename the silver report to golden report.
    AutomationAttachmentUtils.renameAllAttachments(nwCtx, ReportAutoTestConstants.TABLE, nwId,
        ReportAutoTestConstants.GOLDEN_NAME);

    // Update the record state.
    testDefinition.setSilverReportAvailable(false);
    testDefinition.setSetupComplete(true);
    testDefinition.updateRecord(nwCtx);

    // This commits here, and run commits again after a successful action.
    nwCtx.commit();
  }

  /**
   * Drops the silver report attachments from the test record and marks no silver report
   * available.
   *
   * @throws NwException on command execution error
   */
  void discardSilverReport() throws NwException {
    final String nwId = testDefinition.getNwId();
    for (final AttachmentCrossReference attachment : AutomationAttachmentUtils.getAttachments(nwCtx,
        ReportAutoTestConstants.TABLE, nwId)) {
      if (ReportAutoTestConstants.SILVER_NAME.equals(FilenameUtils.getBaseName(attachment.getAttachmentName()))) {
        AutomationAttachmentUtils.deleteAttachment(nwCtx, ReportAutoTestConstants.TABLE, nwId,
            attachment.getAttachmentName());
      }
    }
    testDefinition.setSilverReportAvailable(false);
    testDefinition.updateRecord(nwCtx);
  }

  /**
   * Private method to generate golden report from Report Execution
   *
   * @throws NwException on command execution error
   */
  private void completeGenerationFromExecution() throws NwException {
    final TestTenantEnvironmentController envControl = testExecution.getRunEnvironment();
    final NwContext reportRunCtx;
    // Without a run environment, the report execution is read through the main context.
    if (envControl != null) {
      reportRunCtx = envControl.getContext(testDefinition.getRoleGroup(),
          testDefinition.getLifecycle());
    } else {
      reportRunCtx = nwCtx;
    }

    try {
      buildGoldenReport(reportRunCtx);
    } finally {
      // The run context is closed whether or not building succeeds.
      closeRunContext(reportRunCtx);
    }

    // The record is updated only after the build succeeds, so the silver flag is persisted here.
    testDefinition.updateRecord(nwCtx);
  }

  /**
   * Method to generate a golden report. It will store the result in attachment of the entry being
   * generated.
   *
   * @throws NwException on proprietary error condition
   */
  private void buildGoldenReport(NwContext reportRunCtx) throws NwException {
    final ReportExecution reportExecution =
        ReportExecution.getReportExecutionById(reportExecutionId, reportRunCtx);
    final ReportExecutionStatus status = reportExecution.getReportExecutionStatus();

    // Update exception if the golden report generation failed to propagate a useful error.
    if (!status.isSuccess()) {
      // The execution's own error text is passed on, so the failure explains why the report run
      // failed.
      final String errorMessage = reportExecution.getErrorMessage();
      throw new NwSysAutomationException(
          NwSysAutomationException.ErrorCode.REPORT_FAILED_GOLDENFILE, errorMessage);
    }

    // The report output is copied from the ReportExecutions record to the test record under the
    // silver name. It becomes golden only through saveSilverReport.
    AutomationAttachmentUtils.copyAttachments(reportRunCtx, nwCtx,
        ReportAutoTestConstants.REPORT_EXECUTIONS_TABLE, ReportAutoTestConstants.TABLE,
        reportExecutionId, testDefinition.getNwId(), ReportAutoTestConstants.SILVER_NAME);

    testDefinition.setSilverReportAvailable(true);
  }
}
