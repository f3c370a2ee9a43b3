/*
 * Carries the inputs of a PSR batch job: the summary, the testing type, the PSR test data listing
 * the suites to run, and the psrInfo document naming the stack run and stack instance. The test
 * run and stack instance names are read out of psrInfo on each call rather than stored separately.
 */
package net.sysaza.automation.psr.batch;

import net.sysaza.automation.ApplicationTestingType;
import net.sysaza.batch.BatchJobPriority;
import net.sysaza.batch.ParallelBatchJobParameters;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public class PSRAutomationBatchJobParameter implements ParallelBatchJobParameters {

	@NwDataField(key = "Summary")
    private String summary;
	
	@NwDataField(key = "Type")
	private ApplicationTestingType jobType;
	
	@NwDataField(key = "psrTestData")
	private Document psrTestData;

	@NwDataField(key = "psrInfo")
	private Document psrInfo;

	public Document getPsrTestData() {
		return this.psrTestData;
	}
	
	public Document getPsrInfo() {
		return psrInfo;
	}

	/**
	 * Reads the psrStackRunName key; the job resolves the test run by this value, and the step
	 * copies the same key into PSRTRName.
	 */
	public String getPsrTestRunName() {
		return psrInfo.getString("psrStackRunName");
		
	}
	
	public String getPsrStackInstanceName() {
		return psrInfo.getString("psrStackInstanceName");
	}
	
	public void setPsrTestData(Document psrTestData) {
		this.psrTestData = psrTestData;
	}

	public ApplicationTestingType getType() {
		return jobType;
	}

	public void setType(ApplicationTestingType jobType) {
		this.jobType = jobType;
	}

	public PSRAutomationBatchJobParameter() {
        super();
    }
	
	public void setSummary(@NonNull String summary) {
        this.summary = summary;
    }
	
	@Override
	public @NonNull String getSummary(NwContext nwCtx) {
		return this.summary;
	}

	/**
	 * Fixed at MEDIUM priority for every job.
	 */
	@Override
	public int getPriority() {
		return BatchJobPriority.MEDIUM.getValue();
	}

	public void setPsrInfo(Document psrInfo) {
		this.psrInfo = psrInfo;
	}

}
