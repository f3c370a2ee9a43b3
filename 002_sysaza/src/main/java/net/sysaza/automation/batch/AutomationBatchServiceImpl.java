/*
 * Queues application test work as batch jobs: each queue method builds a parameter object, wraps
 * it in a job context of a fixed job type and submits it to the batch operator. The same object
 * also serves a running AutomationBatchJob, which must be passed to setJob before updateProgress
 * or checkJobContext is called. rerunFailedTests finds the failed suites of an earlier run and
 * queues them again as an all-suites job.
 */
package net.sysaza.automation.batch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import net.sysaza.automation.ActiveTestResults;
import net.sysaza.automation.ApplicationTestingType;
import net.sysaza.automation.AutomationNateUtils;
import net.sysaza.automation.TestResults;
import net.sysaza.automation.parallel.batch.AutomationAllBatchJobParameter;
import net.sysaza.automation.psr.batch.PSRAutomationBatchJobParameter;
import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobType;
import net.sysaza.batch.BatchRuntime;
import net.sysaza.dataaccess.AutomationBatchService;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class AutomationBatchServiceImpl implements AutomationBatchService{

	/**
	 * Set by setJob; both updateProgress and checkJobContext dereference it, so they fail if it
	 * was never set.
	 */
	private AutomationBatchJob job;

	public void queueAsyncAutomation(@NonNull NwContext nwCtx, Document payload, String type, String summary) throws NwException{

		ApplicationTestingType testType = ApplicationTestingType.getType(type);
		AutomationBatchJobParameter params = new AutomationBatchJobParameter();
		BatchJobContext jobContext = null;
		
		NateRecord nateTestRecord = null;
		
		// Without a caller summary, the name is looked up from the suite or action header record
		// named by NWATTestId; for any other type the summary stays null.
		if(summary == null) {
		 	 if (testType.equals(ApplicationTestingType.SUITE_WITH_OPTIONS)) {
		 
			 nateTestRecord = AutomationNateUtils.getNateRecord(nwCtx, "NWATTestSuiteHeader", payload.getString("NWATTestId"));
			 summary = nateTestRecord.getDataDocument().getString("NWATTestSuiteName");

		 } else  if (testType.equals(ApplicationTestingType.ACTION_WITH_OPTIONS)) {
			 
			 nateTestRecord = AutomationNateUtils.getNateRecord(nwCtx, "NWATTestActionsHeader", payload.getString("NWATTestId"));
			 summary = nateTestRecord.getDataDocument().getString("NWATTestActionNameHD");
		 }
		}

		params.setSummary(summary);
		params.setTestData(payload);
		params.setType(testType);
		
		// PSR is checked first, as PSR types are suites too. Every remaining type falls through to
		// the action job type.
		if (testType.isTestPSR()) {
			jobContext = new BatchJobContext.Builder(nwCtx, BatchJobType.V2_APPTEST_PSR, params).build();
		} else if (testType.isTestSuite()) {
			jobContext = new BatchJobContext.Builder(nwCtx, BatchJobType.V2_APPTEST, params).build();
		} else {
			jobContext = new BatchJobContext.Builder(nwCtx, BatchJobType.V2_APPTESTACTION, params).build();
		}

		BatchRuntime.getServices().getOperator().submit(jobContext);
	}

	@Override
	public void queueAsyncAllAutomation(@NonNull NwContext nwCtx, Document payload, String type, String summary)throws NwException {
		ApplicationTestingType testType = ApplicationTestingType.getType(type);
		AutomationAllBatchJobParameter params = new AutomationAllBatchJobParameter();
		
		params.setType(testType);
		params.setTestData(payload);
		// Rerun defaults to false when the payload has no Rerun entry.
		params.setRerun(payload.getBoolean("Rerun", false));
		// The job number has to be set before the summary, which appends it; for example, summary
		// Batch Test Run and job number 42 give Batch Test Run #42.
		params.setJobNumber(generateJobNumber(nwCtx, payload));
		params.setSummary(summary + " #" + params.getJobNumber());

		BatchJobContext jobContext = new BatchJobContext.Builder(nwCtx, BatchJobType.V2_APPTESTALL, params).build();

		BatchRuntime.getServices().getOperator().submit(jobContext);
	}
	
	@Override
	public String queueAsyncPSRAutomation(@NonNull NwContext nwCtx, Document payload, String type, Collection<String> dependentJobs, boolean skipOnDependencyFailure, String psrStackRunName, String psrStackInstanceName)throws NwException {
		
		ApplicationTestingType testType = ApplicationTestingType.getType(type);
		
		Document psrStackInfo = new Document();
		psrStackInfo.put("psrStackRunName", psrStackRunName);
		psrStackInfo.put("psrStackInstanceName", psrStackInstanceName);

		PSRAutomationBatchJobParameter params = new PSRAutomationBatchJobParameter();
		params.setType(testType);
		params.setPsrTestData(payload);
		params.setPsrInfo(psrStackInfo);
		params.setSummary(psrStackRunName + " PSR Test Run");

		// The job is built with its dependency list and skip flag, and the String returned by the
		// two-argument submit is passed back to the caller.
		BatchJobContext jobContext = new BatchJobContext.Builder(nwCtx, BatchJobType.V2_APPTEST_ALL_PSR, params).setDependencies(dependentJobs).setSkipOnDependencyFailure(skipOnDependencyFailure).build();

		return BatchRuntime.getServices().getOperator().submit(jobContext, false);
	}
	
	/**
	 * Each call makes a new ActiveTestResults and returns the int from createRecordResults on the
	 * payload, which becomes the job number.
	 */
	private static int generateJobNumber(NwContext nwCtx, Document payload) throws NwException {
		ActiveTestResults activeTestResults = new ActiveTestResults(nwCtx);
		return activeTestResults.createRecordResults(payload);
	}
	
	@Override
	public void queueAsyncCompareAutomation(@NonNull NwContext nwCtx, Document payload, String type, String summary) throws NwException {

		ApplicationTestingType testType = ApplicationTestingType.getType(type);
		AutomationBatchJobParameter params = new AutomationBatchJobParameter();
		params.setSummary(summary);
		params.setTestData(payload);
		params.setType(testType);

		// Unlike queueAsyncAutomation, the summary is used as given with no header lookup, and the
		// job type is always V2_APPTEST_COMPARE.
		BatchJobContext jobContext = new BatchJobContext.Builder(nwCtx, BatchJobType.V2_APPTEST_COMPARE, params).build();

		BatchRuntime.getServices().getOperator().submit(jobContext);
	}

	@Override
	public void updateProgress(@NonNull String progress) {

		this.job.getJobContext().setProgress(progress);
	}

	@Override
	public void updateError(@NonNull String error) {
		// Errors are not recorded in the batch context.
	}

	@Override
	public boolean checkJobContext() {

		return this.job.checkJobContext();
	}

	public void setJob(AutomationBatchJob job) {
		this.job =job;
	}
	
	@Override
	public void rerunFailedTests(NwContext nwContext, String nwId, Integer jobNumber, String batchType, String lifecycle) throws NwException {
		ActiveTestResults activeTestResults = new ActiveTestResults(nwContext);
		
		// Nothing is queued unless the failure count for nwId is above zero; the suites themselves
		// are then found by jobNumber.
		if (activeTestResults.getNumberOfFailures(nwId) > 0) {
			Document rerunInDoc = new Document("Rerun", true);
			rerunInDoc.put("BatchTestName" , "Rerun from Job " + jobNumber);
	
			// Matches results whose batch run number equals jobNumber and whose status is anything
			// but Success.
			Document jobNumberAndNotSuccessFilter = new Document("$and", Arrays.asList(new Document("NWATTestBatchRunNumber", jobNumber), new Document("NWATTestResultStatus", new Document("$ne", "Success"))));
			List<Document> failedTestResults = new TestResults(nwContext).fetchTestSuites(jobNumberAndNotSuccessFilter);
			List<String> failedSuiteNames = new ArrayList<>();
			for(Document result : failedTestResults) {
			  failedSuiteNames.add(result.getString("NWATTestSuiteName"));
			}
			
			AutomationBatchService automationBatchService = AutomationBatchService.getService();
			if(lifecycle != null) {
				rerunInDoc.put("Lifecycle", lifecycle);
			}
			// The new run selects suites whose name is in the failed list, as a MongoDB $in
			// condition.
			rerunInDoc.put("NWATTestSuiteName", new Document("$in", failedSuiteNames));
			rerunInDoc.put("Rerun", true);
			// Queued through the shared service rather than this object; queueAsyncAllAutomation
			// reads Rerun as true and assigns a new job number, so the summary becomes Batch Test
			// Run # followed by that number.
			automationBatchService.queueAsyncAllAutomation(nwContext, rerunInDoc, batchType, "Batch Test Run");
		}
	}
}
