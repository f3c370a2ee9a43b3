/*
 * Stored parameters for a migration job: the migration's id and a summary line, both taken from a
 * MigrationUtility record.
 */
package net.sysaza.migration.batch;

import java.util.Objects;

import net.sysaza.batch.SerialBatchJobParameters;
import net.sysaza.migration.MigrationReport;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public class MigrationBatchJobParameters implements SerialBatchJobParameters {

	@NwDataField(key = "MigrationId")
	private String migrationId;

	@NwDataField(key = "Summary")
	private String summary;

	public MigrationBatchJobParameters() {
	}

	public MigrationBatchJobParameters(@NonNull final Document migrationUtilityRecord) {
		// A null record fails here with a NullPointerException that carries this message.
		Objects.requireNonNull(migrationUtilityRecord, "Migration Utility Record can't be null when creating a Batch Job.");

		migrationId = migrationUtilityRecord.getString("nwId");
		// Produces "<MigrationName>: <pre-migration summary>"; a missing name shows as "null".
		summary = String.format("%1$s: %2$s", migrationUtilityRecord.getString("MigrationName"),
				MigrationReport.getPreMigrationSummaryMessage(migrationUtilityRecord));
	}
	
	String getMigrationId() {
		return migrationId;
	}

	@Override
	public @NonNull String getSummary(final NwContext nwCtx) {
		return summary;
	}
}
