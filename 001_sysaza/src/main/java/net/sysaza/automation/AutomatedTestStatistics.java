/*
 * Counts pass and fail results for a test job and records job and test start and end times. The
 * times are persisted as ISO strings: the pre-serialization hook copies each `ZonedDateTime` into
 * its annotated string field, and the post-deserialization hook parses non-null strings back. The
 * total either comes from `setTotal` or grows with each added result, and skipped tests are
 * whatever the total exceeds the recorded results by.
 */
package net.sysaza.automation;

import java.time.Duration;
import java.time.ZonedDateTime;

import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.data.NwDataPreSerialization;

@NwDataEnabled
public class AutomatedTestStatistics {
   
    @NwDataField(key="passed")
    private boolean passed = false;
   
    @NwDataField(key="total")
    private int total = 0;
    @NwDataField(key="knownTotal")
    private boolean knownTotal = false;

    @NwDataField(key="numPassed")
    private int numPassed = 0;

    @NwDataField(key="numFailed")
    private int numFailed = 0;
    
    @NwDataField(key="jobStartTime")
    private String jobStartTimeStr;
    /**
     * Not annotated, so it survives storage only through `jobStartTimeStr`; the same pairing holds
     * for the other three times.
     */
    private ZonedDateTime jobStartTime;
    
    @NwDataField(key="jobEndTime")
    private String jobEndTimeStr;
    private ZonedDateTime jobEndTime;
    
    @NwDataField(key="testStartTime")
    private String testStartTimeStr;
    private ZonedDateTime testStartTime;
    
    @NwDataField(key="testEndTime")
    private String testEndTimeStr;
    private ZonedDateTime testEndTime;
    
    @NwDataPreSerialization
    private void preSerialize(){
        jobStartTimeStr=getISOJobStartTime();
        jobEndTimeStr=getISOJobEndTime();
        testStartTimeStr=getISOTestStartTime();
        testEndTimeStr=getISOTestEndTime();
    }
    
    @NwDataPostDeserialization
    private void postDeserialize()
    {
        // Each string must be in a form `ZonedDateTime.parse` accepts, or a
        // `DateTimeParseException` is thrown; null strings leave the time unset.
        if (jobStartTimeStr!=null) jobStartTime=ZonedDateTime.parse(jobStartTimeStr);
        if (jobEndTimeStr!=null) jobEndTime=ZonedDateTime.parse(jobEndTimeStr);
        if (testStartTimeStr!=null) testStartTime=ZonedDateTime.parse(testStartTimeStr);
        if (testEndTimeStr!=null) testEndTime=ZonedDateTime.parse(testEndTimeStr);
    }

    public void addResult(boolean passed) {
        // Without a known total, each result also counts toward `total`, so `getNumSkipped` stays
        // 0.
        if(!knownTotal) total++;
        if (passed) {
            this.numPassed++;
        } else {
            this.numFailed++;
        }
    }
    
    public boolean determineFinalResult() {
        // Passes only if no failures were recorded; with no results at all, this is still true.
        this.passed = (numFailed<=0);
        return this.passed;
    }

    public boolean passed() {
        // Returns the value last computed by `determineFinalResult`, which is false before that
        // method is first called.
        return passed;
    }
    
    public void startJobTimer() {
        jobStartTime=ZonedDateTime.now();
    }
    
    public void stopJobTimer() {
        jobEndTime=ZonedDateTime.now();
    }
    
    public void startTestTimer() {
        testStartTime=ZonedDateTime.now();
    }
    
    public void stopTestTimer() {
        testEndTime=ZonedDateTime.now();
    }

    public void setTotal(int total) {
        // Calling this after some results have been added replaces the total those calls
        // accumulated.
        this.total=total;
        knownTotal=true;
    }
    
    public String getNumComplete() {
    	Integer complete=numPassed+numFailed;
        return complete.toString();
    }

    public String getLongSummary() {
        String summary=", Total: "+total+", Passed: "+numPassed+", Failed: "+numFailed;
        // Example: with a total of 10, 6 passed and 3 failed, this appends ", Skipped: 1".
        if(getNumSkipped()>0) summary+=", Skipped: "+getNumSkipped();
        return summary;
    }
    
    public int getTotal() {
    	return this.total;
    }
    
    public int getNumPassed() {
    	return this.numPassed;
    }

    public int getNumFailed() {
    	return this.numFailed;
    }
    
    public int getNumSkipped() {
    	// Can go negative if a total set by `setTotal` is smaller than the number of results added
    	// afterwards.
    	return this.total-numPassed-numFailed;
    }
    
    public String getISOJobStartTime() {
        return NwDateUtils.toISODateTime(jobStartTime);
    }
    
    public String getISOJobEndTime() {
        return NwDateUtils.toISODateTime(jobEndTime);
    }
    
    public String getISOTestStartTime() {
        return NwDateUtils.toISODateTime(testStartTime);
    }
    
    public String getISOTestEndTime() {
        return NwDateUtils.toISODateTime(testEndTime);
    }
    
    public long getJobDuration() {
    	// Both times must have been set by the timer methods or deserialization, since
    	// `Duration.between` throws `NullPointerException` on null. The result is negative if the
    	// end precedes the start.
    	return Duration.between(jobStartTime, jobEndTime).toMillis();
    }

    public long getTestDuration() {
    	return Duration.between(testStartTime, testEndTime).toMillis();
    }

}
