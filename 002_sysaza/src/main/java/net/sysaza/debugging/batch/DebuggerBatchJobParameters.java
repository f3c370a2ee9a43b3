/*
 * Carries the debugger job's details as a BSON Document stored under the "JobDetails" key, and
 * turns them into a summary text through DebugTargetHandler using the caller's locale.
 */
package net.sysaza.debugging.batch;

import net.sysaza.batch.SerialBatchJobParameters;
import net.sysaza.debugging.DebugTargetHandler;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public class DebuggerBatchJobParameters implements SerialBatchJobParameters {

	@NwDataField(key = "JobDetails")
	private Document jobDetails;

	public Document getJobDetails() {
		return this.jobDetails;
	}

	public void setJobDetails(Document jobDetails) {
		this.jobDetails = jobDetails;
	}

	@Override
	public @NonNull String getSummary(NwContext nwCtx) {

		// Returned when no details are set. Details that exist but lack a non-empty "targetType"
		// throw IllegalStateException instead.
		String result = "Debugging: unknown";

		if (this.jobDetails != null) {

			String targetType = this.jobDetails.getString("targetType");
			if (StringUtils.isEmpty(targetType)) {
				throw new IllegalStateException("Debug target type not specified");
			}

			result = DebugTargetHandler.getDebuggerSummary(targetType, this.jobDetails, nwCtx.getLocale());
		}

		return result;
	}
}
