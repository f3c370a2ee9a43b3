package net.sysaza.debugging.batch;

import net.sysaza.batch.BatchJobError;

/**
 * Holds no fields. The factory registers it as the error type for debugger jobs.
 */
public class DebuggerBatchJobError implements BatchJobError {

	public DebuggerBatchJobError() {
		// no data to set
	}
}
