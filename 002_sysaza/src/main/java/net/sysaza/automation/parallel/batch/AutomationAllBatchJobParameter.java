/*
 * Holds the parameters of a parallel test job, each field bound to the key in its NwDataField
 * annotation, such as NWATTestBatchRunNumber for the job number. AutomationAllBatchJob reads the
 * test data, type, rerun flag and job number both in initialize and in finishAndRerun.
 */
package net.sysaza.automation.parallel.batch;

import net.sysaza.automation.ApplicationTestingType;
import net.sysaza.batch.ParallelBatchJobParameters;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public class AutomationAllBatchJobParameter implements ParallelBatchJobParameters {
    @NwDataField(key = "Summary")
    private String summary;

    @NwDataField(key = "Type")
    private ApplicationTestingType jobType;

    @NwDataField(key = "testData")
    private Document testData;

    /**
     * A primitive, so it is false unless set; false means a finished job queues a rerun of its
     * failures.
     */
    @NwDataField(key = "Rerun")
    private boolean rerun;

    /**
     * Identifies the batch run in every ActiveTestResults and TestResults call; as a primitive int
     * it is 0 until set.
     */
    @NwDataField(key = "NWATTestBatchRunNumber")
    private int jobNumber;

    public Document getTestData() {
        return testData;
    }

    public void setTestData(Document testData) {
        this.testData = testData;
    }

    public ApplicationTestingType getType() {
        return jobType;
    }

    public void setType(ApplicationTestingType jobType) {
        this.jobType = jobType;
    }

    public void setSummary(@NonNull String summary) {
        this.summary = summary;
    }

    @Override
    public @NonNull
    String getSummary(NwContext nwCtx) {
        return summary;
    }

    public int getJobNumber() {
        return jobNumber;
    }

    public void setJobNumber(int jobNumber) {
        this.jobNumber = jobNumber;
    }

    public boolean isRerun() {
        return rerun;
    }

    public void setRerun(boolean rerun) {
        this.rerun = rerun;
    }
}
