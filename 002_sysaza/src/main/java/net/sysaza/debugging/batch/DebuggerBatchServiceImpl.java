/*
 * Submits debugger jobs to the batch runtime and answers status questions about batch jobs for the
 * debugging layer. queueDebuggerBatchJob wraps the details in DebuggerBatchJobParameters, submits
 * a V2_LB_DEBUGGER job with notification turned off and returns the identifier the operator gives
 * back. Progress and cancel checks pass straight to DebuggerBatchJob, so they act only inside the
 * context of a running debugger job. Status queries read the batch repository and translate a
 * BatchJobStatus into a DebugStatus through convertBatchJobStatusToDebugStatus.
 */
package net.sysaza.debugging.batch;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobStatus;
import net.sysaza.batch.BatchJobType;
import net.sysaza.batch.BatchRuntime;
import net.sysaza.debugging.DebugStatus;
import net.sysaza.debugging.DebuggerBatchService;
import net.sysaza.debugging.exceptions.NwDebuggerException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class DebuggerBatchServiceImpl implements DebuggerBatchService {

	/**
	 * Job types counted by doJobsInAsync; the list covers more than the debugger type this class
	 * submits.
	 */
	private static final List<String> JOB_TYPES = List.of(
					BatchJobType.V2_LB_DEBUGGER.toString(),
					BatchJobType.V2_LOGIC_BLOCK_TEST.toString(),
					BatchJobType.V2_DATA_IMPORT.toString(),
					BatchJobType.V2_DATA_EXPORT.toString(),
					BatchJobType.V2_ASYNC_LB.toString()
	);


	/**
	 * Statuses reported as PENDING.
	 */
	private static final List<BatchJobStatus> PENDING_AND_HOLD_STATUSES = Stream
					.concat(
									BatchJobStatus.getWaitingStatuses().stream(),
									BatchJobStatus.getHoldStatuses().stream())
					.collect(Collectors.toList());


	/**
	 * Labels of the waiting, hold and running statuses, passed to the repository query as its
	 * status filter.
	 */
	private static final List<String> PENDING_AND_RUNNING_JOB_STATUSES = Stream
					.concat(
									PENDING_AND_HOLD_STATUSES.stream(),
									BatchJobStatus.getRunningStatuses().stream())
					.map(BatchJobStatus::getLabel)
					.collect(Collectors.toList());

	@Override
	public @NonNull String queueDebuggerBatchJob(@NonNull NwContext ctx, @NonNull Document jobDetails)
			throws NwException {

		DebuggerBatchJobParameters params = new DebuggerBatchJobParameters();
		params.setJobDetails(jobDetails);
		BatchJobContext jobContext = new BatchJobContext.Builder(ctx, BatchJobType.V2_LB_DEBUGGER, params)
				.setNotification(false)
				.build();

		return BatchRuntime.getServices().getOperator().submit(jobContext);
	}

	@Override
	public boolean doUpdateProgress(@NonNull NwContext ctx, @NonNull String text) {
		return DebuggerBatchJob.updateProgress(ctx, text);
	}

	@Override
	public boolean doCheckForCanceled(@NonNull NwContext ctx) {
		return DebuggerBatchJob.checkForCanceled(ctx);
	}

	@Override
	public @NonNull JobsInAsyncResult doJobsInAsync(@NonNull NwContext nwCtx) throws NwException {

		List<String> processingJobs = new ArrayList<>();
		int pendingJobsCount = 0;

		// Limited to the current tenant and user and to jobs from the last hour.
		Map<String, BatchJobStatus> nwIdStatusMap = BatchRuntime.getServices().getRepository()
						.queryNwIdStatus(
										nwCtx,
										nwCtx.getTenant(),
										Instant.now().minus(1, ChronoUnit.HOURS),
										nwCtx.getUser(),
										JOB_TYPES,
										PENDING_AND_RUNNING_JOB_STATUSES);

		// Each id lands in one bucket: running statuses go to processingJobs, and anything else
		// the filter let through counts as pending. For example, one running entry and two waiting
		// entries give a list of one id and a count of two.
		for (Map.Entry<String, BatchJobStatus> e : nwIdStatusMap.entrySet()) {

			if (BatchJobStatus.getRunningStatuses().contains(e.getValue())) {
				processingJobs.add(e.getKey());
			} else {
				pendingJobsCount++;
			}
		}

		return new JobsInAsyncResult(processingJobs, pendingJobsCount);
	}

	@Override
	public boolean doCheckForPending(@NonNull NwContext nwCtx, @NonNull String id) throws NwException {

		String status = this.doGetStatus(nwCtx, id);

		// Compares DebugStatus strings, so a job on hold also reads as pending here.
		return DebugStatus.PENDING.getValue().equals(status);
	}

	@Override
	public @NonNull String doGetStatus(@NonNull NwContext nwCtx, @NonNull String id) throws NwException {

		BatchJobStatus status = BatchRuntime.getServices().getRepository().queryStatus(nwCtx, id);
		// A missing status becomes a JOB_STATUS_NULL error that carries the id.
		if (status == null) {
			throw new NwDebuggerException(NwDebuggerException.ErrorCode.JOB_STATUS_NULL, id);
		}
		return convertBatchJobStatusToDebugStatus(status).getValue();
	}

	/**
	 * The sets are checked in the order pending or hold, then running, then terminal, so a status
	 * in more than one set takes the first match. A status in none is logged and thrown as
	 * JOB_STATUS_TRANSLATION.
	 */
	static @NonNull DebugStatus convertBatchJobStatusToDebugStatus(BatchJobStatus jobStatus) throws NwException {

		if (PENDING_AND_HOLD_STATUSES.contains(jobStatus)) {
			return DebugStatus.PENDING;
		}

		if (BatchJobStatus.getRunningStatuses().contains(jobStatus)) {
			return DebugStatus.RUNNING;
		}

		if (BatchJobStatus.getTerminalJobStatuses().contains(jobStatus)) {
			return DebugStatus.COMPLETED;
		}

		throw new NwDebuggerException(NwDebuggerException.ErrorCode.JOB_STATUS_TRANSLATION,
				jobStatus.getLabel()).writeToLog();
	}
}
