package net.sysaza.logicblocktestharness;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sysaza.automation.NwSysAutomationException;
import net.sysaza.dataaccess.AutomatedTestBatchService;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.nate.FetchOperation;
import net.sysaza.dataaccess.nate.InsertOperation;
import net.sysaza.dataaccess.nate.NateDisposition;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.dataaccess.nate.UpdateOperation;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * The class processes test harness groups
 */
public class LogicBlockTestHarnessGroup
{
	private NwContext nwCtx;
	private Document submitDoc;
	private String groupId;
	private String testGroupName;
	
	private LogicBlockTestStatistics groupStats = new LogicBlockTestStatistics();
	
	private Integer resultsTotal;
	private Document groupResultHeader = new Document();
	
	private NateRecord resultHeaderNate;
	private Document debugDoc = new Document();
	
	/**
	 * The class processes test harness group
	 * @param nwCtx - the {@link NwContext}
	 * @param sessionId - the automation test session id
	 * @param inDoc - input parameters
	 */
	public LogicBlockTestHarnessGroup(NwContext nwCtx, String sessionId, Document inDoc)
	{
		this.nwCtx = nwCtx;
		this.submitDoc = inDoc;
		this.testGroupName = submitDoc.getString("NWATLogicBlockTestGroupName");
		this.groupId = submitDoc.getString("nwId");
	}
	
	/**
	 * Gets the test harness group document
	 * @return the test harness group document
	 * @throws NwException
	 */
	public Document getTestHarnessGroupHeader() throws NwException
	{
		Document data = null;
		try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCOREADMIN);
				NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, LogicBlockTestConstants.HARNESS_GROUP_HEADER)
					.setNwIdFilterCriteria(groupId)
					.setPaging(Paging.LIMIT_ONE_OFFSET_ZERO).build().execute(conn))
		{
			if (resultSet.hasNext())
				data = resultSet.next();
		}
		
		// Never returns null. A missing group yields an empty Document.
		if (data == null) 
			return new Document();
		
		return data;
	}
	
	/**
	 * Gets the list of test harnesses which are under the test harness group record.
	 * @param lbTestGroupHeader - the document of the test harness group record
	 * @return the list of test harness records
	 * @throws NwException
	 */
	public List<Document> getTestHarnessGroupDetails(Document lbTestGroupHeader) throws NwException
	{
		List<Document> docList = new ArrayList<Document>();
		try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCOREADMIN);
				NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, LogicBlockTestConstants.HARNESS_GROUP_DETAIL)
							.setFieldTypeMap(Map.of("nwHeaderId", NwDataFieldType.ID))
							.setFilterCriteria(new Document("nwHeaderId", lbTestGroupHeader.getString("nwId"))).setStreamMode(true)
							.build().execute(conn))
		{
			while (resultSet.hasNext())
			{
				docList.add(resultSet.next());
			}
		}
		return docList;
	}
	
	/**
	 * Loads the details of the test harness named by the group detail at the given index
	 * @param index - the position of the group detail in the list
	 * @param testHarnessDetails - the test harness group detail records
	 * @return the record document of the test harness
	 * @throws NwException a runtime exception
	 */
	public Document getTestHarnessHeader(int index, List<Document> testHarnessDetails) throws NwException
	{
		Document doc = null;
		// The index must be within testHarnessDetails.
		String currentTestHarness = testHarnessDetails.get(index).getString("NWATLBTestHarnessName");

		try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCOREADMIN);
			NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, LogicBlockTestConstants.TEST_HARNESS_HEADER)
				.setFieldTypeMap(Map.of("NWATLBTestName", NwDataFieldType.TEXT))
				.setFilterCriteria(new Document("NWATLBTestName", currentTestHarness))
				.setPaging(Paging.LIMIT_ONE_OFFSET_ZERO).build().execute(conn))
		{
			if (resultSet.hasNext())
				doc = resultSet.next();
		}
		
		if (doc == null) 
			throw new NwSysAutomationException(NwSysAutomationException.ErrorCode.NO_TEST_HARNESS_FOUND, currentTestHarness);

		// The type is always forced to FLOW, overriding any stored value.
		doc.put("NWATLBTestType", "FLOW");
		return doc;
	}
	
	/**
	 * Creates test harness group result record
	 * @return the nwId of the result header record
	 * @throws NwException
	 */
	public String createLBTHGroupResult() throws NwException
	{
		// The timer starts before the header is built, because NWATLBResultTimeStart is read from
		// it.
		groupStats.startJobTimer();
		return createGroupResultHeader(submitDoc);
	}

	/**
	 * Creates test harness group result header record
	 * @param submitDoc - group test harness record document
	 * @return nw Id of new record
	 * @throws NwException
	 */
	private String createGroupResultHeader(Document submitDoc) throws NwException
	{
		groupResultHeader.put("NWATLogicBlockTestGroupName", testGroupName);
		groupResultHeader.put("SystemGroup", submitDoc.getString("SystemGroup"));
		groupResultHeader.put("ProductModule", submitDoc.getString("ProductModule"));
		groupResultHeader.put("TestArea", submitDoc.getString("TestArea"));
		groupResultHeader.put("NWATLBResultStatus", groupStats.getStatus());
		groupResultHeader.put("NWATLBResultRunsTotal", 0);
		groupResultHeader.put("NWATLBResultRunsPassed", 0);
		groupResultHeader.put("NWATLBResultRunsFailed", 0);
		groupResultHeader.put("NWATLBResultTimeStart", groupStats.getISOJobStartTime());
	
		// Persist the record
		resultHeaderNate = new NateRecord.Builder().table("NWATLBGroupResults").dataDocument(groupResultHeader).build();

		InsertOperation insert = NateService.getService().createInsertOperation(nwCtx, resultHeaderNate);
		// The returned record replaces the built one, since only it carries the assigned nwId.
		resultHeaderNate = insert.execute();
		nwCtx.commit();
		
		return resultHeaderNate.getNwId();
	}
	
	/**
	 * Gets the data document of the test harness group result header record
	 * @return the group result header {@link Document}
	 */
	public Document getGroupResultHeader() 
	{
		return groupResultHeader;
	}
	
	/**
	 * Calls the methods to update the test harness group result header record
	 * @param passed - test harness execution result; true for passed; false for failed
	 * @param nwUserContext - the {@link NwContext}
	 * @param testHarness - the test harness record
	 * @param headerId - test harness group result header record Id
	 * @throws NwException
	 */
	public void processTestHarness(boolean passed, NwContext nwUserContext, Document testHarness, String headerId) throws NwException
	{
		setGroupResultHeader(nwUserContext, headerId);
		updateAndAddResult(passed, testHarness);
	}

	/**
	 * Gets the group result header from the database
	 * @param nwCtx - the {@link NwContext}
	 * @param headerId - group result header record id
	 * @throws NwException
	 */
	public void setGroupResultHeader(NwContext nwCtx, String headerId) throws NwException
	{
		// The header is re-read from the database before every change, and the counters below are
		// taken from this copy rather than from this instance's earlier state. Runs reported
		// through different instances or contexts therefore add up.
		FetchOperation fetchResultHeader = NateService.getService().createIdentityFetchOperation(nwCtx, "NWATLBGroupResults", headerId, null);
		fetchResultHeader.setForUpdate(true);
		try (ResultSet headerResult = fetchResultHeader.execute())
		{
			if (!headerResult.hasNext())
				throw new NwSysAutomationException(NwSysAutomationException.ErrorCode.NO_TEST_HARNESS_GROUP_RESULT_RECORD);
		
			resultHeaderNate = headerResult.next();
			groupResultHeader = resultHeaderNate.getDataDocument();
		}
	}
	
	/**
	 * Get result details
	 * 
	 * @param nwCtx the nw context that operates inside the session 
	 * @param parentId nw Id of the result header
	 * @return a list of result records
	 * @throws NwException a runtime exception
	 */
	public List<Document> getGroupResultDetails(NwContext nwCtx, String parentId) throws NwException
	{
		List<Document> results = new ArrayList<>();
		FetchOperation fetchDetails = NateService.getService().createChildFetchOperation(nwCtx, parentId, "NWATLBGroupResultsRun", null);
		try (ResultSet detailResult = fetchDetails.execute())
		{
			while (detailResult.hasNext())
			{
				NateRecord resultDetailNate = detailResult.next();
				results.add(resultDetailNate.getDataDocument());
			}
			return results;
		}
	}
	
	/**
	 * Saves the group result header and reports the batch progress <br>
	 * If the batch should not continue, terminates the job with {@link NwSysAutomationException}
	 * 
	 * @param numResults - the number of tests reported as run
	 * @throws NwSysAutomationException - when the job is not yet terminated and the batch should not continue
	 * @throws NwException
	 */
	private void updateResults(int numResults) throws NwException
	{
		// Status and nwId are re-stamped on every save, so the status written is whatever
		// groupStats holds at that moment (for example "INCOMPLETERUNNING" during runs, "PASSED"
		// or "FAILED" at the end).
		groupResultHeader.put("NWATLBResultStatus", groupStats.getStatus());
		groupResultHeader.put("nwId", resultHeaderNate.getNwId());
		resultHeaderNate.setDataDocument(groupResultHeader);
		
		UpdateOperation update = NateService.getService().createUpdateOperation(nwCtx, resultHeaderNate);
		resultHeaderNate = update.execute();
		// The commit comes before the batch check, so the header and any attached run child are
		// saved even when the job is then terminated.
		nwCtx.commit();
		boolean continueJob = AutomatedTestBatchService.updateBatchProgressFromContext(nwCtx, numResults + " test ran.");
		
		// The isTerminated guard means JOB_TERMINATED is thrown at most once per instance; later
		// saves after termination return normally.
		if (!groupStats.isTerminated() && !continueJob)
		{
			groupStats.setTerminated("TERMINATED");
			throw new NwSysAutomationException(NwSysAutomationException.ErrorCode.JOB_TERMINATED);
		}
	}

	/**
	 * Updates and calls the method add to add the result of the test harness when it is passed or failed
	 * @param passed - true if the test harness run result was passed and false if failed
	 * @param testHarness {@link Document}
	 * @throws NwException
	 */
	private void updateAndAddResult(boolean passed, Document testHarness) throws NwException
	{
		// These fields must hold integers. createGroupResultHeader seeds them with 0 for that
		// reason.
		resultsTotal = groupResultHeader.getInteger("NWATLBResultRunsTotal");
		Integer runsPassed = groupResultHeader.getInteger("NWATLBResultRunsPassed");
		Integer runsFailed = groupResultHeader.getInteger("NWATLBResultRunsFailed");

		groupStats.setStatus("INCOMPLETERUNNING");
		
		String testStartString = testHarness.getString("NWATLBResultRunTimeStart");

		// Only the first run's start time is recorded
		if (resultsTotal == 0)
			groupResultHeader.put("NWATLBResultRunTimeStart", testStartString);

		resultsTotal = resultsTotal + 1;
		
		if (passed)
			runsPassed = runsPassed + 1;
		else
			runsFailed = runsFailed + 1;

		groupResultHeader.put("NWATLBResultRunsTotal", resultsTotal);
		groupResultHeader.put("NWATLBResultRunsPassed", runsPassed);
		groupResultHeader.put("NWATLBResultRunsFailed", runsFailed);

		addRunResult(testHarness);
	}
	
	/**
	 * Writes the final counts, status and timing into the group result header record
	 * @param nwUserContext - the {@link NwContext}
	 * @param headerId - test harness group result header record Id
	 * @param numOfTest - the number of tests in the group
	 */
	public void finalUpdate(NwContext nwUserContext, String headerId, Integer numOfTest) throws NwException
	{
		boolean finalStatus = false;
		setGroupResultHeader(nwUserContext, headerId);
		
		Integer runsPassed = groupResultHeader.getInteger("NWATLBResultRunsPassed");
		Integer runsFailed = groupResultHeader.getInteger("NWATLBResultRunsFailed");

		// The start comes from the stored record, not from groupStats, so the duration holds even
		// when this instance did not create the header.
		String jobStartString = groupResultHeader.getString("NWATLBResultTimeStart");
		groupStats.stopJobTimer();

		ZonedDateTime jobEnd = ZonedDateTime.parse(groupStats.getISOJobEndTime());
		ZonedDateTime jobStart = ZonedDateTime.parse(jobStartString);

		// Skipped is derived from the planned count. For example, 10 tests with 6 passed and 3
		// failed gives 1 skipped.
		groupResultHeader.put("NWATLBResultRunsSkipped", numOfTest - runsPassed - runsFailed);

		// The job passes so long as no run failed; skipped tests do not fail it
		if (runsFailed < 1)
			finalStatus = true;

		groupStats.setStatus(finalStatus ? "PASSED" : "FAILED");

		// Both times must be ISO zoned strings, or parse throws. For example, 10:00:00Z to
		// 10:00:02.5Z gives 2500.
		groupResultHeader.put("NWATLBResultTimeTotal", Duration.between(jobStart, jobEnd).toMillis());

		groupResultHeader.put("NWATLBResultTimeEnd", groupStats.getISOJobEndTime());
		groupResultHeader.put("DebugInfo", debugDoc);
		updateResults(numOfTest);
	}
	
	/**
	 * Adds the test harness run result into the test harness group result header record
	 * @param result the {@link Document}
	 * @throws NwException
	 */
	private void addRunResult(Document result) throws NwException 
	{
		// The child is a copy, so the test's own header is left as it is. The test's nwId moves to
		// NWTTestNwId, a link to the originating test, and the child row gets an nwId of its own.
		Document detail = new Document(result);
		detail.put("NWTTestNwId", detail.remove("nwId"));
		NateRecord detailNateDoc = new NateRecord.Builder().table("NWATLBGroupResultsRun").dataDocument(detail).disposition(NateDisposition.INSERTED).build();
		// The child is marked INSERTED and attached to the header, so the next header update
		// writes it together with the new counts.
		resultHeaderNate.addChild("NWATLBGroupResultsRun", detailNateDoc);
		// update result
		updateResults(resultsTotal);
	}
}
