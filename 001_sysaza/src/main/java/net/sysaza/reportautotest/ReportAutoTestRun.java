/*
 * Runs the comparison stage of a report auto test. It loads the report execution, writes the
 * generated report's and the golden report's nwjson attachments to temp files, parses both as BSON
 * documents and compares their content items grouped by band and page. Mismatches go into a
 * ReportAutoTestResultFormatter, whose output becomes the test result's failure details, and the
 * pass/fail outcome is added to the shared statistics. Subclasses drive the sequence: they call
 * updateResult between stages, then completeTest or setupComparison, then uploadFinalResult, and
 * they route exceptions to the two top-level handlers.
 */
package net.sysaza.reportautotest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.sysaza.automation.AutomatedTestStatistics;
import net.sysaza.automation.AutomationAttachmentUtils;
import net.sysaza.automation.NwSysAutomationException;
import net.sysaza.dataaccess.attachment.AttachmentCrossReference;
import net.sysaza.dataaccess.attachment.AttachmentService;
import net.sysaza.logicblocktestharness.TestTenantEnvironmentController;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.executions.ReportExecution;
import net.sysaza.reporting.types.ReportExecutionStatus;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.BsonInvalidOperationException;
import org.bson.json.JsonParseException;
import org.bson.Document;

public abstract class ReportAutoTestRun extends ReportAutoTestTask
{
	/**
	 * Taken from the test result in the constructor. Each call to setupComparison adds exactly one
	 * result, either directly or through compareReports, and uploadFinalResult derives the final
	 * status from it.
	 */
	protected final AutomatedTestStatistics stats;
	
	public ReportAutoTestRun(NwContext nwCtx, ReportAutoTestExecution test)
	{
		super(nwCtx, test);
		
		stats = testResult.getStatistics();
	}

	/**
	 * A terminated job is recorded as TERMINATED and committed instead of being treated as an
	 * error. Any other automation error code is rethrown to the caller.
	 */
	protected void handleTopLevelAutomationException(NwSysAutomationException autoEx) throws NwException
	{
		if (autoEx.getErrorCode() == NwSysAutomationException.ErrorCode.JOB_TERMINATED)
		{
			testResult.setStatus(ReportAutoTestStatus.TERMINATED);
	
			testResult.updateRecord(nwCtx);
			updateProgress(ReportAutoTestStatus.TERMINATED.toString());
			nwCtx.commit();
		}
		else
		{
			throw autoEx;
		}
	}
	
	/**
	 * Never throws. The notification gets the message, and the debug document gets the localized
	 * error list and the stack trace. If saving the FAILED_SYS_ERRORS status itself fails, both
	 * messages are only logged.
	 */
	protected void handleTopLevelNwException(NwException nwEx)
	{
		testResult.setNotificationDetails(nwEx.getMessage());
		
		Document exInfo = new Document();
		exInfo.put(
			"Errors",
			nwEx
				.getMessageList(
					nwCtx.getLocale())
				.stream()
				.map(FormattedErrorMessage::toEndpointContractDocument)
				.collect(Collectors.toUnmodifiableList()));
		exInfo.put("StackTrace", Arrays.toString(nwEx.getStackTrace()));
		testResult.setDebugDoc(exInfo);
		
		try
		{
			updateResult(ReportAutoTestStatus.FAILED_SYS_ERRORS);
		}
		catch (NwException updateEx)
		{
			NwServerLogger.error("Failed to update test results on error: " + updateEx.getMessage());
			NwServerLogger.error("Original Exception Message: " + nwEx.getMessage());
		}
	}


	/**
	 * Completes tests on an existing report. Called from run() in ReportAutoTestRunContained.
	 * 
	 * @throws NwException
	 */
	protected void completeTest() throws NwException
	{
		TestTenantEnvironmentController envControl = testExecution.getRunEnvironment();
		NwContext reportRunCtx;
		
		if(envControl != null)
		{
			// When a run environment exists, it supplies a context for the definition's role group
			// and lifecycle. Otherwise the report is read through the test's own context.
			reportRunCtx = envControl.getContext(testDefinition.getRoleGroup(), testDefinition.getLifecycle());
		}
		else
		{
			reportRunCtx = nwCtx;
		}

		try
		{
			setupComparison(reportRunCtx);
		}
		finally
		{
			// Runs in finally so the run context is closed even when the comparison throws.
			closeRunContext(reportRunCtx);
		}
	}
	
	protected void setupComparison(NwContext reportRunCtx) throws NwException
	{
		String reportExecutionId = testExecution.getReportExecutionId();
		ReportExecution reportExecution = ReportExecution.getReportExecutionById(reportExecutionId, reportRunCtx);
		ReportExecutionStatus status = reportExecution.getReportExecutionStatus();
		
		// A report that failed to generate records its error in the debug document and counts as
		// one failed result. No files are fetched or compared in that case.
		if(!status.isSuccess())
		{
			String error = reportExecution.getErrorMessage();
			Document reportError = new Document();
			reportError.put("Error", error);
			testResult.setDebugDoc(reportError);
			testResult.setResultFailureDetails("Report Failed to Generate");
			stats.addResult(false);
		}
		else
		{
			// The generated report's attachments are read through the report run context. The
			// golden ones are read through the test's own context from the test definition record.
			List<AttachmentCrossReference> testAttachments = AutomationAttachmentUtils.getAttachments(reportRunCtx, "ReportExecutions", reportExecutionId);
			// Only the golden files count on the test record; a silver file waiting there is not one.
			List<AttachmentCrossReference> goldenAttachments = AutomationAttachmentUtils.getAttachments(nwCtx, "NWATRReportTest", testDefinition.getNwId())
				.stream()
				.filter(attachment -> ReportAutoTestConstants.GOLDEN_NAME.equals(FilenameUtils.getBaseName(attachment.getAttachmentName())))
				.collect(Collectors.toList());
				
			try
			{
				// The test name is the temp-file prefix, padded with '_' because
				// File.createTempFile rejects prefixes shorter than three characters.
				File reportTestFile = File.createTempFile(StringUtils.rightPad(testDefinition.getReportTestName(), 3, '_'), "nwjson");
				File goldenFile = File.createTempFile("golden", "nwjson");		
				
				// Every nwjson attachment is copied into the same file with REPLACE_EXISTING, so
				// if several exist only the last one's content is kept.
				saveResultFiles(reportRunCtx, testAttachments, reportTestFile);
				saveResultFiles(nwCtx, goldenAttachments, goldenFile);	
				
				String goldenFileContent = Files.readString(goldenFile.toPath());
			    String testFileContent = Files.readString(reportTestFile.toPath());
			    // The temp files are removed as soon as their text is in memory.
			    goldenFile.delete();
			    reportTestFile.delete();
			    
			    // A freshly created temp file is empty. If either side had no nwjson attachment,
			    // its content stays empty and this error is raised.
			    if( StringUtils.isEmpty(goldenFileContent)
			    	|| StringUtils.isEmpty(testFileContent)
			    )
			    {
			        throw new NwSysAutomationException(NwSysAutomationException.ErrorCode.ERROR_READING_REPORT_EMPTY_CONTENT);
			    }
			    
					try
					{
						Document goldenReport = Document.parse(goldenFileContent);
						Document testReport = Document.parse(testFileContent);
						
						compareReports(goldenReport, testReport);
					}
					catch(BsonInvalidOperationException | JsonParseException bsonEx)
					{
						// Malformed JSON in either file is reported as
						// ERROR_READING_REPORT_TEST_FILES. The parser's message is only logged.
						NwServerLogger.warning("Error Reading Report Test Files: " + bsonEx.toString());
						throw new NwSysAutomationException(NwSysAutomationException.ErrorCode.ERROR_READING_REPORT_TEST_FILES);
					}
			} 
			catch (IOException ioE)
			{
				// Only IOExceptions from creating or reading the temp files land here. Automation
				// exceptions raised inside pass through unchanged.
				NwServerLogger.warning("Error Creating Report Test Files: " + ioE.toString());
				throw new NwSysAutomationException(NwSysAutomationException.ErrorCode.ERROR_CREATING_REPORT_TEST_FILES);
			}
			
		}
	}
	
	/**
	 * Downloads each attachment whose extension is exactly "nwjson" into the file, overwriting it
	 * each time. Every attachment, whatever its extension, is also copied onto the
	 * NWATRTestResults record of this test result.
	 */
	private void saveResultFiles(
			NwContext sourceContext,
			List<AttachmentCrossReference> attachments,
			File file
		) throws IOException, NwException
	{
		AttachmentService service = AttachmentService.getService();
		
		for(AttachmentCrossReference attachment : attachments)
		{
			String attachmentName = attachment.getAttachmentName();
			String extension = FilenameUtils.getExtension(attachmentName);			
			if(("nwjson").equals(extension))
			{
				InputStream inputStream = service.downloadAttachment(
					sourceContext,
					attachment
				);
				
				try
				{
					// The download stream is closed on both the success path and the copy-failure
					// path.
					Files.copy(inputStream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
					inputStream.close();
				}
				catch (IOException ioE)
				{
					inputStream.close();
					NwServerLogger.warning("Error Creating Report Test Files: " + ioE.toString());
					throw new NwSysAutomationException(NwSysAutomationException.ErrorCode.ERROR_CREATING_REPORT_TEST_FILES);
				}
			}
			
			//Copy the attachment to the test result record
			AutomationAttachmentUtils.copyAttachment(
				sourceContext,
				nwCtx,
				attachment,
				"NWATRTestResults",
				testResult.getId()
			);
		}
	}
	
	/**
	 * Compares two report JSON Objects. Called from setupComparison().
	 * @param goldenReport
	 * @param testReport
	 * @throws NwException
	 */
	void compareReports (Document goldenReport, Document testReport) throws NwException
	{
		// Takes a snapshot of the definition's options. Set.copyOf drops duplicates and throws if
		// any option is null.
		Set<ReportAutoTestValidationOptions> validationOptions = Set.copyOf(testDefinition.getValidationOptions());
		boolean goldenReportPassed = true;
		
		ReportAutoTestResultFormatter resultFormatter = new ReportAutoTestResultFormatter(validationOptions);
		
		List<Document> goldenReportContent = goldenReport.getList("content", Document.class);
		List<Document> testReportContent = testReport.getList("content", Document.class);
		
		// Regroups the items as band, then page, then items, keeping their original order within a
		// page. For example, items (A,1), (A,2), (A,1) become A: {1: [first, third], 2: [second]}.
		Map<String, Map<Integer, List<Document>>> goldenReportTransform = transformReportList(goldenReportContent);
		Map<String, Map<Integer, List<Document>>> testReportTransform = transformReportList(testReportContent);
		
		//Loop through Golden Report bands
		for(var band : goldenReportTransform.entrySet())
		{
			// A band missing from the generated report is reported once as a whole, and its pages
			// are not examined.
			if (!testReportTransform.containsKey(band.getKey()))
			{
				goldenReportPassed = false;
				resultFormatter.addMissingBand(band.getKey(), true);
			}
			else
			{
				Map<Integer, List<Document>> goldenBand = band.getValue();
				Map<Integer, List<Document>> testBand = testReportTransform.get(band.getKey());
				
				for(var page : goldenBand.entrySet())
				{
					if(!testBand.containsKey(page.getKey()))
					{
						goldenReportPassed = false;
						resultFormatter.addMissingPage(page.getKey(), true);
					}
					else
					{
						List<Document> goldenPageContent = page.getValue();
						List<Document> testPageContent = testBand.get(page.getKey());
						int goldenPageLength = goldenPageContent.size();
						int testPageLength = testPageContent.size();
						
						// A count mismatch fails the page here. checkContentItems still reports
						// each surplus or missing item separately.
						if(goldenPageLength != testPageLength)
						{
							goldenReportPassed = false;
						}
						
						boolean contentItemsPassed = checkContentItems(goldenPageContent, testPageContent, validationOptions, resultFormatter);
						
						goldenReportPassed = goldenReportPassed && contentItemsPassed;
					}
				}
			}
		}
		
		// A second pass finds bands and pages that exist only in the generated report. Items on
		// shared pages were already compared in the first pass.
		boolean testReportPassed = checkTestReport(goldenReportTransform, testReportTransform, resultFormatter);
		
		testResult.setResultFailureDetails(resultFormatter.getFormattedResult());
		
		// Exactly one result is recorded per comparison. It passes only if both passes found
		// nothing.
		stats.addResult(goldenReportPassed && testReportPassed);
	}
	
	/**
	 * Compares items by position. For example, with 3 golden and 5 generated items, indexes 0–2
	 * are compared and 3–4 are reported as extra; with 4 golden and 2 generated, indexes 2–3 are
	 * reported as missing. An insertion near the top therefore misaligns every later pair.
	 */
	private static boolean checkContentItems(
			List<Document> goldenPageContent,
			List<Document> testPageContent,
			Set<ReportAutoTestValidationOptions> validationOptions,
			ReportAutoTestResultFormatter resultFormatter
		) throws NwSysDataUtilsException
	{
		boolean passed = true;
		int goldenPageLength = goldenPageContent.size();
		int testPageLength = testPageContent.size();
		
		for(int i = 0; i < goldenPageLength; i++)
		{
			if(i < testPageLength)
			{
				ContentItem goldenItem = ContentItem.fromDocument(goldenPageContent.get(i));
				ContentItem testItem = ContentItem.fromDocument(testPageContent.get(i));
				if(!goldenItem.equals(testItem, validationOptions))
				{
					passed = false;
					resultFormatter.addFailedContentItem(goldenItem, testItem);
				}
			}
			else
			{
				passed = false;
				ContentItem goldenItem = ContentItem.fromDocument(goldenPageContent.get(i));
				resultFormatter.addMissingContentItem(goldenItem, true);
			}
		}
		
		if(testPageLength > goldenPageLength)
		{
			passed = false;
			for(int i = goldenPageLength; i < testPageLength; i++)
			{
				ContentItem testItem = ContentItem.fromDocument(testPageContent.get(i));
				resultFormatter.addMissingContentItem(testItem, false);
			}
		}
		
		return passed;
	}
	
	/**
	 * Checks only that bands and pages are present, not what they contain. A band found only in
	 * the generated report is reported as extra, without listing its pages.
	 */
	private static boolean checkTestReport(
			Map<String, Map<Integer, List<Document>>> goldenReportTransform,
			Map<String, Map<Integer, List<Document>>> testReportTransform,
			ReportAutoTestResultFormatter resultFormatter
		)
	{
		//Loop through Test Report bands
		boolean passed = true;
		
		for(var band : testReportTransform.entrySet())
		{
			if (!goldenReportTransform.containsKey(band.getKey()))
			{
				passed = false;
				resultFormatter.addMissingBand(band.getKey(), false);
			}
			else
			{
				Map<Integer, List<Document>> goldenBand = goldenReportTransform.get(band.getKey());
				Map<Integer, List<Document>> testBand = testReportTransform.get(band.getKey());
				
				for(var page : testBand.entrySet())
				{
					if(!goldenBand.containsKey(page.getKey()))
					{
						passed = false;
						resultFormatter.addMissingPage(page.getKey(), false);
					}
				}
			}
		}
		
		return passed;
	}
	
	/**
	 * Groups items by their "band" string, then by their "page" integer. Collectors.groupingBy
	 * throws a NullPointerException if any item lacks either key.
	 */
	private static Map<String, Map<Integer, List<Document>>> transformReportList(List<Document> report)
	{
		return report
				.stream()
				.collect(Collectors.groupingBy(doc -> doc.getString("band"),
		                 Collectors.groupingBy(doc -> doc.getInteger("page"))));
	}
	
	/**
	 * Sets the status, saves the record and reports progress through
	 * updateProgressAndCheckTermination. The transaction is committed only after all three.
	 */
	protected void updateResult(ReportAutoTestStatus newStatus) throws NwException
	{
		testResult.setStatus(newStatus);

		testResult.updateRecord(nwCtx);
		updateProgressAndCheckTermination(newStatus.toString());
		nwCtx.commit();
	}
	
	protected void uploadFinalResult() throws NwException
	{
		// determineFinalResult must run before passed() is read. The resulting status name is also
		// used as the notification text.
		stats.determineFinalResult();
		ReportAutoTestStatus finalStatus = stats.passed() ? ReportAutoTestStatus.PASSED : ReportAutoTestStatus.FAILED;

		testResult.setNotificationDetails(finalStatus.toString());
		updateResult(finalStatus);
	}
}
