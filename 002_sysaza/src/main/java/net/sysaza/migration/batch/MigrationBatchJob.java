/*
 * Runs one migration as a batch job and turns its outcome into a MigrationBatchJobResults object
 * and a job status. execute loads the migration by the id in the parameters, runs it and fills in
 * the results. On every exit path the finally block stores the final results and status in the job
 * context. The three notification methods then read those stored results back.
 */
package net.sysaza.migration.batch;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobStatus;
import net.sysaza.batch.NotificationStatus;
import net.sysaza.batch.SerialBatchJob;
import net.sysaza.dataaccess.exceptions.NwSysMigrationsExceptions;
import net.sysaza.migration.Migration;
import net.sysaza.migration.MigrationReport;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class MigrationBatchJob extends SerialBatchJob {
	private static final String UNKNOWN_NAME = "No Name";
	
	MigrationBatchJob(@NonNull final BatchJobContext jobContext) {
		super(jobContext);
	}

	@Override
	public void execute(@NonNull final NwContext nwUserContext) throws NwException {
		final BatchJobContext jobContext = getJobContext();
		// Placeholder results named "unkown" are stored first, so the context holds results even
		// if the migration cannot be loaded.
		MigrationBatchJobResults results = new MigrationBatchJobResults(nwUserContext.getZone());
		jobContext.setJobResults(results);
		final MigrationBatchJobParameters params = jobContext.getParameters();
		final MigrationBatchServiceImpl service = new MigrationBatchServiceImpl();
		service.setBatchJob(this);
		service.setService(nwUserContext);
		Migration migration = null;
		// Starts from the context's current status; it changes only once a branch below decides
		// the outcome.
		BatchJobStatus finalStatus = jobContext.getStatus();
		try {
			migration = new Migration(nwUserContext, new Document("nwId", params.getMigrationId()), true);
			migration.execute();

			finalStatus = BatchJobStatus.SUCCESS;
			results = new MigrationBatchJobResults(migration.getName(), nwUserContext.getZone());
			results.setJobResults(migration.getResults());
			results.setSummary(migration.getNotifyMsg());
			results.setNotificationStatus(NotificationStatus.SUCCESS);
			
			MigrationReport migReport = migration.getMigReport();
			// A run with failures keeps the results built above but is reported as FAILED by the
			// catch below, with the translated COMPLETED_WITH_FAILURES message as its error.
			if (migReport.hasFailures()) {
				throw new NwSysMigrationsExceptions(NwSysMigrationsExceptions.ErrorCode.COMPLETED_WITH_FAILURES);
			}
		} catch (final NwSysMigrationsExceptions migEx) {
			finalStatus = BatchJobStatus.FAILED;
			results.setNotificationStatus(NotificationStatus.FAILED);
			results.setError(migEx.getTranslatedMessage(nwUserContext.getLocale()));
		} catch (final Exception ex) {
			NwServerLogger.error(ex::getMessage, ex);
			final Document errorDoc = MigrationReport.buildErrorDoc(ex, nwUserContext.getLocale(), true);
			jobContext.addError(new MigrationBatchError(errorDoc));
			// migration is null when the constructor threw, so the results get the "No Name" label
			// instead.
			if(migration != null) {
				results = new MigrationBatchJobResults(migration.getName(), nwUserContext.getZone());
				results.setJobResults(migration.getResults());
			}else {
				results = new MigrationBatchJobResults(UNKNOWN_NAME, nwUserContext.getZone());
			}
			// When checkJobContext() returns true the job is FAILED; otherwise it is STOPPED and
			// notified as a WARNING.
			if(checkJobContext()) {
				finalStatus = BatchJobStatus.FAILED;
				results.setNotificationStatus(NotificationStatus.FAILED);
			} else {
				finalStatus = BatchJobStatus.STOPPED;
				results.setNotificationStatus(NotificationStatus.WARNING);
			}
			results.setError(ex.getMessage());
		} catch (final Error er) {
			NwServerLogger.error("Migration Error: " + er.getMessage(), er);
			// Errors are logged and rethrown; the finally block still stores the results and
			// whatever status was set so far.
			throw er;
		} finally {
			jobContext.setJobResults(results);
			jobContext.setStatus(finalStatus);
		}
	}

	@Override
	public @NonNull String getNotificationMessage(NwContext nwContext) {
		MigrationBatchJobResults jobResults = (MigrationBatchJobResults)getJobContext().getJobResults();
		return jobResults == null ? "" : jobResults.getName();
	}

	@Override
	public @NonNull String getNotificationDetails(@NonNull NwContext nwContext) {
		MigrationBatchJobResults jobResults = (MigrationBatchJobResults)getJobContext().getJobResults();
		return jobResults == null ? "" : jobResults.getNotificationDetails();
	}

	@Override
	public @NonNull NotificationStatus getNotificationStatus() {
		MigrationBatchJobResults jobResults = (MigrationBatchJobResults)getJobContext().getJobResults();
		NotificationStatus notificationStatus = jobResults == null ? null : jobResults.getNotificationStatus();
		// Missing results or a missing status are reported as FAILED.
		return (notificationStatus == null ? NotificationStatus.FAILED : notificationStatus);
	}
	
}
