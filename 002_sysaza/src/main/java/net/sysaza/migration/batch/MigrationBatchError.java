/*
 * Batch error entry for migration jobs that carries the error document built when a migration
 * throws, stored under the ErrorMessage key.
 */
package net.sysaza.migration.batch;

import net.sysaza.batch.BatchJobError;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.bson.Document;

@NwDataEnabled
public class MigrationBatchError implements BatchJobError {

	@NwDataField(key = "ErrorMessage")
	private Document errorDoc;
	
	public MigrationBatchError() {
		super();
	}

	public MigrationBatchError(final Document errorDoc) {
		super();
		this.errorDoc = errorDoc;
	}
}
