/*
 * Runs a PSR test run as a parallel batch job. initialize turns each suite listed in the job's PSR
 * test data into one PSR_APPTEST_PARALLEL step, enriching the suite header fetched from
 * NWATTestSuiteHeader with that suite's own settings. When steps are pending, the named stack
 * instance and test run are tagged with the job id and marked RUNNING_TESTS; otherwise finish runs
 * at once. finish returns the stack instance to READY and records the outcome on both the test run
 * and the job, resolving both records by the names held in psrInfo.
 */
package net.sysaza.automation.psr.batch;

import java.time.Duration;
import java.util.List;

import net.sysaza.automation.NwSysAutomationException;
import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobError;
import net.sysaza.batch.BatchJobStatus;
import net.sysaza.batch.BatchJobSteps;
import net.sysaza.batch.BatchStepType;
import net.sysaza.batch.ParallelBatchJob;
import net.sysaza.dataaccess.nate.FetchOperation;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.psr.PSRStackInstance;
import net.sysaza.psr.PSRStackInstanceStatus;
import net.sysaza.psr.PSRTestRun;
import net.sysaza.psr.PSRTestRunStatus;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class PSRAutomationBatchJob extends ParallelBatchJob {

	/**
	 * Fixed at two hours for every job of this type.
	 */
	private static final Duration ORPHAN_TIMEOUT = Duration.ofHours(2);

	private final BatchJobContext job;
	private final PSRAutomationBatchJobParameter params;

	PSRAutomationBatchJob(@NonNull BatchJobContext jobContext) {
		super(jobContext);
		job = jobContext;
		params = jobContext.getParameters();
	}

	@Override
	public void initialize(@NonNull NwContext nwUserContext) throws NwException {

		// psrTestData must be set, because getList is called on it unconditionally.
		Document psrTestInfo = params.getPsrTestData();

		Document psrStackInfo = params.getPsrInfo();

		// A missing PSRTDTestSuites key gives null, which skips the loop and adds no steps, so
		// initialize falls through to finish.
		List<Document> psrTestSuites = psrTestInfo.getList("PSRTDTestSuites", Document.class);

		if (psrTestSuites != null) {

			for (Document psrTestSuite : psrTestSuites) {

				Document testSuiteData = fetchTestSuite(psrTestSuite, nwUserContext);

				// Per-suite settings and the suite's name from the PSR test data are copied onto
				// the fetched header document, so each step carries both. A key missing from
				// psrTestSuite is stored as null.
				testSuiteData.put("PSRTDNumberOfUsers", psrTestSuite.getInteger("PSRTDNumberOfUsers"));
				testSuiteData.put("PSRTDPerformanceTest", psrTestSuite.getBoolean("PSRTDPerformanceTest"));
				testSuiteData.put("PSRTDPerformanceTime", psrTestSuite.getInteger("PSRTDPerformanceTime"));
				testSuiteData.put("PSRTDLoadTest", psrTestSuite.getBoolean("PSRTDLoadTest"));
				testSuiteData.put("PSRTDDuration", psrTestSuite.getInteger("PSRTDDuration"));
				testSuiteData.put("PSRTDTestSuite", psrTestSuite.getString("PSRTDTestSuite"));

				// The step id is the fetched header's nwId, and every step shares the job's type,
				// its summary and the whole psrInfo document.
				PSRAutomationBatchStepParameter stepParameter = new PSRAutomationBatchStepParameter(
						testSuiteData.getString("nwId"), params.getType(), params.getSummary(nwUserContext), testSuiteData,
						psrStackInfo);

				job.addStep(BatchStepType.PSR_APPTEST_PARALLEL, stepParameter);

			}
		}

		// Pending steps decide the branch: with two suites, two steps are pending and both records
		// move to RUNNING_TESTS; with none, finish settles the job immediately.
		if (job.getJobSteps() != null && job.getJobSteps().getStepsPending() > 0) {
			// Update the PSR Stack Instance (SI)  
			PSRStackInstance psrStackInstance = PSRStackInstance.loadByName(nwUserContext, params.getPsrStackInstanceName());
			psrStackInstance.setJobId(job.getNwId());
			psrStackInstance.setStatus(PSRStackInstanceStatus.RUNNING_TESTS);
			psrStackInstance.save(nwUserContext);

			// update the Test Run status 
			PSRTestRun psrTestRun = PSRTestRun.loadByName(nwUserContext, params.getPsrTestRunName());
			psrTestRun.setJobId(job.getNwId());
			psrTestRun.setStatus(PSRTestRunStatus.RUNNING_TESTS);
			psrTestRun.save(nwUserContext);
		} else {
			finish(nwUserContext);
		}
	}

	/**
	 * Looks up the header row whose NWATTestSuiteName equals the suite's PSRTDTestSuite and
	 * returns that row's data document. Only the first match is used, and an empty document comes
	 * back when nothing matches.
	 */
	public Document fetchTestSuite(Document psrTestSuite, NwContext nwContext) throws NwException {
		Document filterCriteria = new Document();
		Document testSuiteDoc = new Document();

		filterCriteria.put("NWATTestSuiteName", psrTestSuite.getString("PSRTDTestSuite"));

		FetchSpecification fetchSpec = new FetchSpecification.Builder().setTable("NWATTestSuiteHeader")
				.setFilterCriteria(filterCriteria).build();

		FetchOperation fetchOp = NateService.getService().createFetchOperation(nwContext, fetchSpec);

		// A data-access failure is rethrown as FAILED_TO_LOCATE_APPTEST_FILES, and
		// try-with-resources closes the result set either way.
		try (ResultSet results = fetchOp.execute();) {
			if (results.hasNext()) {
				NateRecord record = results.next();
				testSuiteDoc = record.getDataDocument();
			}
		} catch (NwException e) {
			throw new NwSysAutomationException(e, NwSysAutomationException.ErrorCode.FAILED_TO_LOCATE_APPTEST_FILES);
		}

		return testSuiteDoc;
	}

	@Override
	public void finish(@NonNull NwContext nwUserContext) throws NwException {

		PSRStackInstance psrStackInstance = PSRStackInstance.loadByName(nwUserContext,
				params.getPsrStackInstanceName());

		PSRTestRun psrTestRun = PSRTestRun.loadByName(nwUserContext, params.getPsrTestRunName());

		// The stack instance goes back to READY whatever the outcome, before the test run is
		// judged.
		psrStackInstance.setStatus(PSRStackInstanceStatus.READY);
		psrStackInstance.save(nwUserContext);

		BatchJobSteps steps = job.getJobSteps();

		// One failed step is enough: the test run becomes ERROR and receives each job error, and
		// the job is marked FAILED.
		if (steps != null && steps.getStepsFailed() > 0) {

			psrTestRun.setStatus(PSRTestRunStatus.ERROR);

			List<BatchJobError> jobErrors = job.getErrors();

			for (BatchJobError jobError : jobErrors) {
				psrTestRun.addError(jobError);
			}

			psrTestRun.save(nwUserContext);

			getJobContext().setStatus(BatchJobStatus.FAILED);

		} else {
			psrTestRun.setStatus(PSRTestRunStatus.TESTS_COMPLETED);
			psrTestRun.save(nwUserContext);
			getJobContext().setStatus(BatchJobStatus.SUCCESS);
		}

	}

	@Override
	@NonNull
	public Duration orphanTimeout() {
		return ORPHAN_TIMEOUT;
	}

	/**
	 * Builds the text from the job context's summary; for example, a summary of Nightly gives PSR
	 * Test: Nightly. getNotificationDetails returns the same text.
	 */
	@NonNull 
	public String getNotificationMessage(NwContext nwContext) {
		BatchJobContext jobContext = getJobContext();

		return "PSR Test: " + jobContext.getSummary();
	}

	@NonNull
	public String getNotificationDetails(@NonNull NwContext nwContext) {
		return getNotificationMessage(nwContext);
	}

}
