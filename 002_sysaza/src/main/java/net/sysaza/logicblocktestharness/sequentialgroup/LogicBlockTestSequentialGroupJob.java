/*
 * Runs one batch step of a sequential logic block test group. The step either executes a single
 * test definition and records its outcome against the group header, or closes the group with a
 * final update. execute reads the parameters, picks the step from their type and sets the job
 * status. Both steps store a result document in resultData, which the notification methods read
 * later. A failure in either step reaches execute as an NwException; the catch there marks the job
 * FAILED after any status the step itself set.
 */
package net.sysaza.logicblocktestharness.sequentialgroup;

import net.sysaza.automation.batch.AutomationBatchError;
import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobStatus;
import net.sysaza.batch.SerialBatchJob;
import net.sysaza.logicblocktestharness.LogicBlockTestHarness;
import net.sysaza.logicblocktestharness.LogicBlockTestHarnessGroup;
import net.sysaza.logicblocktestharness.batch.AutomatedTestBatchServiceImpl;
import net.sysaza.logicblocktestharness.batch.AutomatedTestJobResults;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class LogicBlockTestSequentialGroupJob extends SerialBatchJob {
	
	/**
	 * Result document shown in notifications. runLogicBlockTestInGroup sets it from the harness
	 * results, finish sets it to a Name/Summary pair, and it is null until one of them has run.
	 */
	private Document resultData;
	
	public LogicBlockTestSequentialGroupJob(@NonNull final BatchJobContext jobContext) {
		super(jobContext);
	}
		
	@Override
	public void execute(@NonNull final NwContext nwUserContext) {
		final BatchJobContext jobContext = getJobContext();
		final LogicBlockTestSequentialGroupJobParameters jobParams = jobContext.getParameters();
		if (jobParams != null) {
			NwServerLogger.trace(() -> "Launching Logic Block Test (Sequential Group)");
			final AutomatedTestBatchServiceImpl service = new AutomatedTestBatchServiceImpl();
			service.setBatchJob(this);
			service.setService(nwUserContext);
			try {
				// The type picks the step: SEQUENTIAL_GROUP runs one test and
				// SEQUENTIAL_GROUP_FINISH closes the group.
				if ("SEQUENTIAL_GROUP".equals(jobParams.getType())) {
					runLogicBlockTestInGroup(nwUserContext, jobContext, jobParams.getGroupSessionId(), jobParams.getTestDefinition(), jobParams.getGroupHeaderId(), jobParams.getGroupHeaderRecord());
				} else if ("SEQUENTIAL_GROUP_FINISH".equals(jobParams.getType())) {
					finish(nwUserContext, jobParams);
				}
				jobContext.setStatus(BatchJobStatus.SUCCESS);
			} catch (final NwException nwEx) {
				// This catch runs after the finally block of runLogicBlockTestInGroup, so the
				// FAILED status set here replaces the SUCCESS set there.
				jobContext.setSummary("Error running test " + jobContext.getSummary());
				jobContext.setProgress(BatchJobStatus.FAILED.getLabel());
				jobContext.setStatus(BatchJobStatus.FAILED);
				jobContext.addError(new AutomationBatchError("Logic Block Test Failed, Error Details: " + nwEx.getTranslatedMessage(NwConstants.DEFAULT_LOCALE)));
			}
		} else {
			// Reached when the context holds no parameters; the job fails without adding an error
			// entry.
			jobContext.setSummary("Unknown parameter class for " + jobContext.getSummary());
			jobContext.setProgress(BatchJobStatus.FAILED.getLabel());
			jobContext.setStatus(BatchJobStatus.FAILED);
		}
	}
		
	/**
	 * Runs one test definition under a fresh harness id, then records the outcome against the
	 * group header. owningJobId is the group's session id.
	 */
	public void runLogicBlockTestInGroup(final NwContext nwUserContext, final BatchJobContext jobContext, final String owningJobId, final Document testHarnessDefinition, final String groupHeaderId, final Document groupDefinition) throws NwException {
		// Each test gets a new random harness id, while the group object is keyed by the shared
		// session id, so several tests can report into one group.
		final LogicBlockTestHarness lbTestHarness = new LogicBlockTestHarness(nwUserContext, DataUtils.getUUID(), testHarnessDefinition);
		final LogicBlockTestHarnessGroup groupTest = new LogicBlockTestHarnessGroup(nwUserContext, owningJobId, groupDefinition);
		try {
			lbTestHarness.executeTest();
			final Document testHarnessResultHeader = lbTestHarness.getResultHeader();
			final boolean passed = lbTestHarness.getStats().passed();
			groupTest.processTestHarness(passed, nwUserContext, testHarnessResultHeader, groupHeaderId);
		} finally {
			// Runs even when executeTest or processTestHarness throws, so partial test results are
			// still attached to the job before the exception reaches execute.
			resultData = lbTestHarness.getTestResults();
			AutomatedTestJobResults jobResult = new AutomatedTestJobResults();
			jobResult.setResults(resultData);
			jobContext.setJobResults(jobResult);
			jobContext.setProgress(BatchJobStatus.COMPLETED.getLabel());
			jobContext.setStatus(BatchJobStatus.SUCCESS);
			NwServerLogger.trace(() -> "Finished Logic Block Test (Sequential Group)");
		}
	}
	
	@Override
	public @NonNull String getNotificationMessage(@NonNull NwContext nwContext) {
		return LogicBlockTestHarness.getNotificationMessage(resultData);
	}
	
	@Override
	public @NonNull String getNotificationDetails(@NonNull NwContext nwContext) {
		final String details = LogicBlockTestHarness.getNotificationDetails(resultData);
		// An empty details string falls back to the base class text.
		if (details.isEmpty()) {
			return super.getNotificationDetails(nwContext);
		}
		return details;
	}

	public void finish(@NonNull final NwContext nwUserContext, final LogicBlockTestSequentialGroupJobParameters params)
			throws NwException {
		final String headerId = params.getGroupHeaderId();
		final Integer numOfTest = params.getTotalTestCount();
		final LogicBlockTestHarnessGroup groupTest = new LogicBlockTestHarnessGroup(nwUserContext, params.getGroupSessionId(), params.getGroupHeaderRecord());
		groupTest.finalUpdate(nwUserContext, headerId, numOfTest);
		final String summary = params.getSummary(nwUserContext);
		// Both keys hold the same text from the parameters' getSummary; for example, a group named
		// Nightly gives "Nightly Finish".
		resultData = new Document("Name", summary).append("Summary", summary);
	}
}
