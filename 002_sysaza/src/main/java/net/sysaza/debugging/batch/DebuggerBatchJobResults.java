package net.sysaza.debugging.batch;

import net.sysaza.batch.BatchJobResults;

/**
 * Holds no fields. Debugger runs report through progress text and notifications, not results.
 */
public class DebuggerBatchJobResults implements BatchJobResults {

	public DebuggerBatchJobResults() {
		// no data to set
	}
}
