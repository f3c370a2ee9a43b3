/*
 * Spreads the tests of a group across a fixed number of batch queues in round-robin order and,
 * once all are submitted, queues the step that finishes the group. Each submit builds a queue key
 * from the local run id and the current queue index, then records the returned job id as that
 * queue's latest. complete hands those latest ids to the finish job.
 */
package net.sysaza.logicblocktestharness.sequentialgroup;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import net.sysaza.dataaccess.AutomatedTestBatchService;
import net.sysaza.logicblocktestharness.LogicBlockTestHarnessGroupSubmitter;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class LogicBlockTestSequentialGroupJobSubmitter implements LogicBlockTestHarnessGroupSubmitter {
	private static final String QUEUE_NAME = "LB_TEST_Q-";
	
	private final AutomatedTestBatchService batchService;
	private final int numQueues;
	private int queueCounter;
	/**
	 * Maps a queue index to the id of the job most recently submitted to it; a later submission to
	 * the same index overwrites the earlier id.
	 */
	private final Map<Integer,String> lastSubmittedJobInQueue = new HashMap<>();
	
	public LogicBlockTestSequentialGroupJobSubmitter(final AutomatedTestBatchService batchService, final int numQueues) {
		this.batchService = batchService;
		this.numQueues = numQueues;
		// The start index is random in 0..numQueues-1. numQueues must be positive, since
		// Random.nextInt rejects zero or less.
		queueCounter = new Random().nextInt(numQueues);
	}
	
	@Override
	public void submit(final NwContext nwCtx, final Document testHarnessDefinition, final String groupSessionId, final String groupHeaderId, final Document groupHeaderRecord) throws NwException {
		final String localRunId = ConfigProperties.getLocalRunId();
		// For example, with run id R and index 2 the key is "RLB_TEST_Q-2".
		final String sequentialExecutionKey = localRunId + QUEUE_NAME + queueCounter;
		final String jobId = batchService.queueLogicBlockTestSequentialGroupBatchJob(nwCtx, testHarnessDefinition, groupSessionId, groupHeaderId, groupHeaderRecord, sequentialExecutionKey);
		lastSubmittedJobInQueue.put(queueCounter,jobId);
		// With 3 queues and a start index of 2, successive tests go to queues 2, 0, 1, 2 and so
		// on.
		queueCounter = ((queueCounter + 1) % numQueues);
	}
	
	@Override
	public void complete(final NwContext nwCtx, final String groupSessionId, final String groupHeaderId, final Document groupHeaderRecord, final int testCount) throws NwException {
		// Only queues that received at least one test appear among the values.
		batchService.queueLogicBlockTestSequentialGroupFinishBatchJob(nwCtx, groupSessionId, groupHeaderId, groupHeaderRecord, testCount, lastSubmittedJobInQueue.values());
	}
}
