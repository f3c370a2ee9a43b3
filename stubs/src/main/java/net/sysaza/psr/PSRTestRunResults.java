/*
 * Stand-in for the results a performance-test (PSR) run keeps for one test suite: a plain record,
 * kept in its PSRTestRun record's PSRTestRunResults list.
 */
package net.sysaza.psr;

import org.bson.Document;

/**
 * The counts of one test suite of a performance-test run.
 */
public class PSRTestRunResults {

    private final Document record = new Document();

    public void setTestSuiteName(String testSuiteName) {
        record.put("TestSuiteName", testSuiteName);
    }

    public void setFailedTestSuites(int failedTestSuites) {
        record.put("FailedTestSuites", failedTestSuites);
    }

    public void setSuccesfulTestSuites(int successfulTestSuites) {
        record.put("SuccessfulTestSuites", successfulTestSuites);
    }

    public void setFailedToRunSuites(int failedToRunSuites) {
        record.put("FailedToRunSuites", failedToRunSuites);
    }

    Document toDocument() {
        return record;
    }
}
