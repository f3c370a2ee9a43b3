/*
 * Queues migration batch jobs and lets a running migration report back to its job.
 * queueMigrationBatchJob loads the MigrationUtility record by id, turns it into job parameters and
 * submits a V2_MIGRATION context with the given dependencies. MigrationBatchJob.execute sets the
 * job instance through setBatchJob. The update methods do nothing while it is unset, but the
 * getters and checkJobContext dereference it directly, so they need it set first.
 */
package net.sysaza.migration.batch;

import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Map;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobType;
import net.sysaza.batch.BatchRuntime;
import net.sysaza.composer.JCJobSubmissionParams;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.exceptions.NwSysMigrationsExceptions;
import net.sysaza.migration.MigrationBatchService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class MigrationBatchServiceImpl implements MigrationBatchService {

	/**
	 * Tells the query that the nwId lookup value is an id field.
	 */
	private static final Map<String, NwDataFieldType> migrationFieldTypes = Map
			.of("nwId", NwDataFieldType.ID);

	/**
	 * The job being run; it stays null on instances used only for queueing.
	 */
	MigrationBatchJob job;
	
	public @NonNull String queueMigrationBatchJob(@NonNull final NwContext ctx, @NonNull final String migrationId, 
			final boolean fetchNeeded, final Collection<String> dependencies, @Nullable final JCJobSubmissionParams jobSubmissionParams) throws NwException {
		final Document migrationUtilityDocument;
		try (MetadataQuery nwquery = new MetadataQuery()) {
			nwquery.loadSingleData(ctx, ctx.getLifecycle(), "MigrationUtility", "nwId", migrationId,
					BdmType.CLOUDTENANTADMIN, migrationFieldTypes);
			// An unknown id raises INVALID_MIGRATION_WITH_ID; if several records match, only the
			// first is read.
			if(!nwquery.hasNext()) {
				throw new NwSysMigrationsExceptions(NwSysMigrationsExceptions.ErrorCode.INVALID_MIGRATION_WITH_ID, migrationId);
			}
			migrationUtilityDocument = nwquery.getNextDocument();
		}
   		
		// The query is already closed here; only the loaded document is carried into the
		// parameters.
		final MigrationBatchJobParameters params = new MigrationBatchJobParameters(migrationUtilityDocument);
		final BatchJobContext jobContext = new BatchJobContext.Builder(ctx, BatchJobType.V2_MIGRATION, params)
			.setDependencies(dependencies)
			.setJCJobSubmissionParams(jobSubmissionParams)
			.build();
   		// Returns the string produced by the operator's submit for this context.
   		return BatchRuntime.getServices().getOperator().submit(jobContext);
	}

	@Override
	public void updateBatchProgress(@NonNull String progress) {
		if (job != null) {
			job.getJobContext().setProgress(progress);
		}
	}

	@Override
	public void updateBatchResults(@NonNull NwContext nwCtx, @NonNull String jobName, @NonNull Document results) {
		if (job != null) {
			// Each call replaces the job's stored results with a new object named jobName for the
			// caller's zone.
			MigrationBatchJobResults resultsObject = new MigrationBatchJobResults(jobName, nwCtx.getZone());
			resultsObject.setJobResults(results);
			job.getJobContext().setJobResults(resultsObject);
		}
	}
	
	void setBatchJob(MigrationBatchJob job) {
		this.job = job;
	}
	
	public String getJobId() {
		return job.getJobContext().getNwId();
	}
	
	public ZonedDateTime getCreatedDate() {
		return job.getJobContext().getCreatedDate();
	}
	
	public boolean checkJobContext() {
		return job.checkJobContext();
	}
	
}
