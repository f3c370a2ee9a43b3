/*
 * Holds a generation failure's message, name, lifecycle, details and stack trace, each under its
 * listed data key.
 */
package net.sysaza.generation.batch;

import java.util.List;

import net.sysaza.batch.BatchJobError;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.apache.commons.lang3.StringUtils;

@NwDataEnabled
public class GenerationBatchJobError implements BatchJobError {

	@NwDataField(key = "ErrorMessage")
	private String error;

	@NwDataField(key = "Name")
	private String name;

	@NwDataField(key = "Lifecycle")
	private String lifecycle;

	@NwDataField(key = "ErrorDetails")
	private String details;

	@NwDataField(key = "StackTrace")
	private List<String> stackTrace;

	/**
	 * Leaves every field null, unlike the other constructors, which never keep an empty name or
	 * lifecycle.
	 */
	public GenerationBatchJobError() {
	}


	/**
	 * The shorter constructors chain into the full one, passing null first for details and then
	 * for the stack trace.
	 */
	public GenerationBatchJobError(String error, String name, String lifecycle) {
		this(error, name, lifecycle, null);
	}

	public GenerationBatchJobError(String error, String name, String lifecycle, String details) {
		this(error, name, lifecycle, details, null);
	}

	public GenerationBatchJobError(String error, String name, String lifecycle, String details,
	                               List<String> stackTrace) {
		this.error = error;
		this.name = name;
		this.lifecycle = lifecycle;
		this.details = details;
		this.stackTrace = stackTrace;

		// A null or empty name or lifecycle becomes "Unknown". Error, details and stackTrace keep
		// whatever was passed, null included.
		if (StringUtils.isEmpty(name)) {
			this.name = "Unknown";
		}
		if (StringUtils.isEmpty(lifecycle)) {
			this.lifecycle = "Unknown";
		}
	}

}
