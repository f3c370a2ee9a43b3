/*
 * Holds the inputs of a generation job: the generation id, an AOT mode flag, a summary text and a
 * priority, each stored under its data key.
 */
package net.sysaza.generation.batch;

import net.sysaza.batch.BatchJobPriority;
import net.sysaza.batch.SerialBatchJobParameters;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public class GenerationBatchJobParameter implements SerialBatchJobParameters {

	@NwDataField(key = "GenerationID")
	private String generationId;

	@NwDataField(key = "AOTMode")
	private Boolean aotMode;

	@NwDataField(key = "Summary")
	private String summary;

	@NwDataField(key = "Priority")
	private Integer priority = BatchJobPriority.MEDIUM.getValue();

	public String getGenerationId() {
		return this.generationId;
	}

	public Boolean getAotMode() {
		return this.aotMode;
	}

	public GenerationBatchJobParameter() {
	}

	/**
	 * Without a mode argument, AOT mode is false.
	 */
	public GenerationBatchJobParameter(String generationId) {
		this.generationId = generationId;
		this.aotMode = false;
	}

	public GenerationBatchJobParameter(String generationId, boolean aotMode) {
		this.generationId = generationId;
		this.aotMode = aotMode;
	}

	public void setSummary(String summary) {
		// With AOT mode on, a summary "Build" is stored as "Build@". Only the constructors set the
		// mode, so whether the suffix is added follows how the object was built.
		if (this.aotMode) {
			summary += "@";
		}
		this.summary = summary;
	}

	@Override
	public @NonNull String getSummary(NwContext nwCtx) {
		return this.summary;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	@Override
	public int getPriority() {
		return this.priority;
	}
}
