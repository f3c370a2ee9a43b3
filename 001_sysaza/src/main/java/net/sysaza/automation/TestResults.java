package net.sysaza.automation;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sysaza.dataaccess.nate.FetchOperation;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.InsertOperation;
import net.sysaza.dataaccess.nate.NateDataUtils;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.dataaccess.nate.UpdateOperation;
import net.sysaza.logicblocktestharness.TestTenantEnvironmentController;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * This class provides utility methods allowing interaction with the nwattestresultsheader
 * MongoDB Collection.
 */
public class TestResults {


    private static final int RESULT_HISTORY_LIMIT = 20;
    /**
     * Each mark is one symbol plus a space, so two characters per entry; the history arithmetic
     * below divides string length by 2 to count entries.
     */
    private static final String CHECKMARK = "\u2713 ";
    private static final String XMARK = "\u2715 ";
    private NwContext nwCtx;
    private int jobNumber;
    private NateRecord nateRecord;
    private Document resultsDoc;

    // MongoDB Counters
    /**
     * Number of tests run
     */
    private int total;
    private int numSuccesses;
    private int numFailures;
    private int numSkipped;
    private long iteration;
    private String family;
    private String product;
    private String area;
    private int numTestFlows;
    private int numTestActions;
    private TestStepsMetrics testStepsMetrics;
    private String failureCategory;
    private String currentTime;
    private ZonedDateTime startDate;


    /**
     * Provides context object necessary for database interactions.
     *
     * @param nwContext context used for database interactions
     */
    public TestResults(NwContext nwContext) {
        nwCtx = nwContext;
        resultsDoc = new Document();
        total = 0;
        numSuccesses = 0;
        numFailures = 0;
        numSkipped = 0;
        iteration = 0L;
        numTestFlows = 0;
        numTestActions = 0;
        testStepsMetrics = new TestStepsMetrics();
        // Written to NWATTestFailureCategory unchanged unless setFailureCategory is called.
        failureCategory = ApplicationTestingKeys.FAILURE_CATEGORY_NO_ERROR;
    }

    /**
     * A value of -1 makes buildAndInsertResults insert a new header record instead of updating the
     * one created by insertTestResults. Left unset, the field is 0, which takes the update path.
     */
    public void setJobNumber(int jobNumber) {
        this.jobNumber = jobNumber;
    }

    /**
     * @return Document containing the test suite results
     */
    Document getResultsDoc() {
        return resultsDoc;
    }

    /**
     * @return total metric
     */
    public int getTotal() {
        return total;
    }

    /**
     * @param total the number of total tests run
     */
    public void setTotal(int total) {
        this.total = total;
    }

    /**
     * @return numSuccesses metric
     */
    int getNumSuccesses() {
        return numSuccesses;
    }

    /**
     * @param numSuccesses the number of successful tests
     */
    void setNumSuccesses(int numSuccesses) {
        this.numSuccesses = numSuccesses;
    }

    /**
     * @return numFailures metric
     */
    int getNumFailures() {
        return numFailures;
    }

    /**
     * @param numFailures the number of failing tests
     */
    void setNumFailures(int numFailures) {
        this.numFailures = numFailures;
    }

    /**
     * @return numSkipped metric
     */
    int getNumSkipped() {
        return numSkipped;
    }

    /**
     * @param numSkipped the number of skipped tests
     */
    void setNumSkipped(int numSkipped) {
        this.numSkipped = numSkipped;
    }

    long getIteration() {
        return iteration;
    }

    void setIteration(long iteration) {
        this.iteration = iteration;
    }

    void setFamily(String family) {
        this.family = family;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public void setArea(String area) {
        this.area = area;
    }

    /**
     * Adds to the running count rather than replacing it, so repeated calls accumulate across
     * flows.
     */
    public void addNumTestFlows(int numTestFlows) {
        this.numTestFlows += numTestFlows;
    }

    public void addNumTestActions(int numTestActions) {
        this.numTestActions += numTestActions;
    }

    public TestStepsMetrics getTestStepsMetrics() {
        return testStepsMetrics;
    }

    public void setFailureCategory(String failureCategory) {
        this.failureCategory = failureCategory;
    }

    public void setStartDate(ZonedDateTime startDate) {
        this.startDate = startDate;
    }

    /**
     * This method adds a new test suite (executable test or top of a test case tree)
     * to nwattestresultsheader. This does not set results. That occurs at the completion of the run.
     *
     * @param testSuite The root of the test case tree or the name of the executable test suite
     * @param jobNumber Batch run number of the job
     * @throws NwException required when insert operation on db fails
     */
    public void insertTestResults(Document testSuite, int jobNumber) throws NwException {
        // Create object for insertion into MongoDB
        Document record = new Document();

        // Initialize record
        record.put("NWATTestSuiteName", testSuite.get("NWATTestSuiteName"));
        // fetchCurrentIteration reads this field as a double and falls back to an integer, so it
        // must stay numeric.
        record.put("NWATTestRunNumber", 0D); // must be double
        record.put("NWATTestResultStatus", "Initialized");
        // Initialization time only; buildResultsDocument overwrites NWATTestSuiteDate when results
        // are written.
        record.put("NWATTestSuiteDate", NwDateUtils.toISODateTime(ZonedDateTime.now()));
        record.put("NWATTestSuiteRuntime", "00:00:00 seconds");

        // Fill in other metadata fields
        record.put("SystemGroup", testSuite.get("SystemGroup"));
        record.put("ProductModule", testSuite.get("ProductModule"));
        record.put("TestArea", testSuite.get("TestArea"));
        record.put("NWATTestActionSuccesses", 0);
        record.put("NWATTestActionSkipped", 0);
        record.put("NWATTestActionFailures", 0);

        // fetchDocument later locates this record by batch number together with suite name.
        record.put("NWATTestBatchRunNumber", jobNumber);

        // Insert header test suite record
        nateRecord = new NateRecord.Builder().table("NWATTestResultsHeader").dataDocument(record).build();
        InsertOperation insert = NateService.getService().createInsertOperation(nwCtx, nateRecord);
        // Keeps the record returned by the insert, not the one that was built.
        nateRecord = insert.execute();
        nwCtx.commit();
    }

    /**
     * Private helper method to fetch the matching document from results header
     *
     * @param jobNumber     Job number for criteria filter
     * @param testSuiteName Test Suite for criteria filter
     * @return the first matching document
     * @throws NwException Throws NwSysAutomationException if no matching document exists
     */
    private Document fetchDocument(int jobNumber, String testSuiteName) throws NwException {
        Document recordFilter;
        recordFilter = new Document();
        recordFilter.put("NWATTestBatchRunNumber", jobNumber);
        recordFilter.put("NWATTestSuiteName", testSuiteName);
        FetchSpecification.Builder specBuilder = new FetchSpecification.Builder();
        specBuilder.setTable("NWATTestResultsHeader");
        specBuilder.setFilterCriteria(recordFilter);
        FetchOperation fetchOp = NateService.getService().createFetchOperation(nwCtx, specBuilder.build());
        // Only the first match is returned, even if several records share the job number and suite
        // name.
        try (ResultSet resultSet = fetchOp.execute()) {
            if (!resultSet.hasNext()) {
                throw new NwSysAutomationException(NwSysAutomationException.ErrorCode.ERROR_PARSING_RESULTS);
            } else {
                return resultSet.next().getDataDocument();
            }
        }
    }

    /**
     * In this method, the document corresponding to the supplied filter and update parameters is selected, field values are updated, and the values in the database collection are replaced with the document's values.
     *
     * @param jobNumber     Nate filter field
     * @param testSuiteName Nate filter field
     * @param field         Nate update field
     * @param value         Update document set value
     * @throws NwException required when update of db fails
     */
    public void updateTestSuiteField(int jobNumber, String testSuiteName, String field, String value) throws NwException {
        // Get document corresponding to search criteria from database collection
        Document currentRecord = fetchDocument(jobNumber, testSuiteName);
        // Update document fields
        currentRecord.put(field, value);

        // The whole fetched document is sent back, so fields other than the changed one are
        // written unchanged. The base version comes from the record as it was fetched.
        nateRecord = new NateRecord.Builder().baseVersion(NateDataUtils.deriveBaseVersion(currentRecord)).table("NWATTestResultsHeader")
                .nwId(currentRecord.getString("nwId"))
                .dataDocument(currentRecord)
                .build();
        UpdateOperation update = NateService.getService().createUpdateOperation(nwCtx, nateRecord);
        nateRecord = update.execute();
        nwCtx.commit();
    }

    /**
     * Method used to search for tests that have matching criteria
     *
     * @param filter Criteria to search for
     * @return List of matching tests
     * @throws NwException required when fetch operation to db fails
     */
    public List<Document> fetchTestSuites(Document filter) throws NwException {
        List<Document> filteredResults = new ArrayList<>();
        FetchSpecification.Builder specBuilder = new FetchSpecification.Builder();
        specBuilder.setTable("NWATTestResultsHeader");
        specBuilder.setFilterCriteria(filter);
        FetchOperation fetchOp = NateService.getService().createFetchOperation(nwCtx, specBuilder.build());
        try (ResultSet resultSet = fetchOp.execute()) {
            while (resultSet.hasNext()) {
                filteredResults.add(resultSet.next().getDataDocument());
            }
        }
        return filteredResults;
    }

    /**
     * Method queries test results collection and finds current iteration of run and returns
     * Next iteration number
     *
     * @param testSuiteName Filter criteria
     * @return next iteration
     * @throws NwException required when db fetch operation fails
     */
    public Double fetchCurrentIteration(String testSuiteName) throws NwException {
        FetchSpecification.Builder specBuilder = new FetchSpecification.Builder();
        specBuilder.setTable("NWATTestResultsHeader");
        specBuilder.setFilterCriteria(new Document("NWATTestSuiteName", testSuiteName));
        // Sorted by run number descending, so the first record is the latest run. With no records
        // for the suite, the next iteration is 1.
        specBuilder.setSortOrder(Arrays.asList(new String[]{"-NWATTestRunNumber"}));
        FetchOperation fetchOp = NateService.getService().createFetchOperation(nwCtx, specBuilder.build());
        try (ResultSet resultSet = fetchOp.execute()) {
            if (!resultSet.hasNext()) {
                return 1D;
            } else {
                Document latestRun = resultSet.next().getDataDocument();
                // The run number may be stored either as a double or as an integer
                try {
                    // getDouble fails with ClassCastException when the value is stored as an
                    // integer, and the catch retries as one. If the field is missing, both reads
                    // fail and the second exception propagates.
                    return latestRun.getDouble("NWATTestRunNumber") + 1;
                } catch (Exception e) {
                    return latestRun.getInteger("NWATTestRunNumber").doubleValue() + 1;
                }
            }
        }
    }

    /**
     * Reads NWATTestResultStatus and the iteration from resultsDoc, so both must be set before
     * this is called. Any status other than "Success" gets the X mark.
     */
    public String appendTestResultStatus() throws NwException {
        long currentIteration = getIteration();
        String resultStatus = XMARK;
        if ("Success".equals(resultsDoc.getString("NWATTestResultStatus"))) {
            resultStatus = CHECKMARK;
        }
        // The first run has no earlier history, so its history is just its own mark.
        if (currentIteration == 1L) {
            return resultStatus;
        } else {
            return appendResultToExistingHistory(resultStatus);
        }
    }

    private String appendResultToExistingHistory(String resultStatus) throws NwException {
        // Looks up the immediately preceding run by run number.
        Document previousRunFilter = new Document("NWATTestRunNumber", getIteration() - 1);
        previousRunFilter.put("NWATTestSuiteName", resultsDoc.getString("NWATTestSuiteName"));
        List<Document> previousIteration = fetchTestSuites(previousRunFilter);
        // If no record of the previous run exists, get(0) throws IndexOutOfBoundsException.
        String suiteHistory = previousIteration.get(0).getString("NWATResultStatusHistory");
        if (suiteHistory != null) {
            // Counts entries in the earlier history plus the one being added. For example, 40
            // characters (20 marks) gives 21, which exceeds the limit, so the result is cut to its
            // first 39 characters. That keeps 20 marks and drops the trailing space. Rounding the
            // length up also counts a last mark stored without its space.
            int statusHistoryCount = (((suiteHistory.length() + 1) / 2) + 1);
            suiteHistory = resultStatus + suiteHistory;
            if (statusHistoryCount > RESULT_HISTORY_LIMIT) {
                suiteHistory = suiteHistory.substring(0, (RESULT_HISTORY_LIMIT * 2) - 1);
            }
            return suiteHistory;
        } else {
            //build from history
            return buildAndAppendResultHistory(resultStatus);
        }
    }

    /**
     * Rebuilds the history from stored results when the previous run has none. Records arrive
     * newest first, and the current mark is put in front of them.
     */
    private String buildAndAppendResultHistory(String resultStatus) throws NwException {
        List<Document> recentIterations = fetchTestSuiteHistoryLimited(resultsDoc.getString("NWATTestSuiteName"));
        String resultHistory = "";
        for (Document pastIteration : recentIterations) {
            if (this.jobNumber != -1 && "Initialized".equals(pastIteration.getString("NWATTestResultStatus"))
                    && Integer.valueOf(this.jobNumber).equals(pastIteration.get("NWATTestBatchRunNumber"))) {
                continue;
            }
            if ("Success".equals(pastIteration.getString("NWATTestResultStatus"))) {
                resultHistory += CHECKMARK;
            } else {
                resultHistory += XMARK;
            }
        }
        resultHistory = resultStatus + resultHistory;
        return resultHistory;
    }

    private List<Document> fetchTestSuiteHistoryLimited(String testSuiteName) throws NwException {
        List<Document> filteredResults = new ArrayList<>();
        FetchSpecification.Builder specBuilder = new FetchSpecification.Builder();
        specBuilder.setTable("NWATTestResultsHeader");
        specBuilder.setFilterCriteria(new Document("NWATTestSuiteName", testSuiteName));
        // Fetches one fewer than the limit so that, with the current result prepended, the rebuilt
        // history holds at most 20 marks.
        specBuilder.setPaging(new Document("limit", RESULT_HISTORY_LIMIT - 1));
        // Orders by suite date, not run number, so the marks follow when each record was written.
        specBuilder.setSortOrder(Arrays.asList("-NWATTestSuiteDate"));
        FetchOperation fetchOp = NateService.getService().createFetchOperation(nwCtx, specBuilder.build());
        try (ResultSet resultSet = fetchOp.execute()) {
            while (resultSet.hasNext()) {
                filteredResults.add(resultSet.next().getDataDocument());
            }
        }

        return filteredResults;
    }

    /**
     * This method builds the results document and calls methods to insert results into header and detail tables in database.
     *
     * @param testSuiteName Name of parent test suite
     * @param jobSuccess    True if job was successful; False otherwise
     * @param lifecycle     The lifecycle of the test suite
     * @param suite         test suite test environment information
     * @param results       List of test definitions with test results
     * @return String - nwId of the top level
     * @throws NwException Throw if can't insert record to database
     */
    public String buildAndInsertResults(String testSuiteName, boolean jobSuccess, String lifecycle, TestTenantEnvironmentController suite, List<AutomationTestDefinition> results) throws NwException {
        // Also sets iteration and currentTime, which insertDetailTableResults reads afterwards.
        buildResultsDocument(testSuiteName, jobSuccess, lifecycle, suite);
        String nwId;
        if (this.jobNumber == -1) {
            nwId = AutomationNateUtils.insert(this.nwCtx, AutomationNateUtils.createNateRecord("NWATTestResultsHeader", resultsDoc)).getNwId();
        } else {
            // Copies the existing header's identity and bookkeeping fields into resultsDoc so the
            // update addresses that record.
            resultsDoc.put("nwId", fetchDocument(this.jobNumber, testSuiteName).getString("nwId"));
            resultsDoc.put("nwNateDisposition", fetchDocument(this.jobNumber, testSuiteName).getString("nwNateDisposition"));
            resultsDoc.put("nwLastModifiedDate", fetchDocument(this.jobNumber, testSuiteName).getString("nwLastModifiedDate"));
            nwId = AutomationNateUtils.update(this.nwCtx, AutomationNateUtils.createNateRecordForUpdate("NWATTestResultsHeader", resultsDoc)).getNwId();
        }
        // The header is committed before any detail rows are written. The details carry its nwId,
        // and a failure while inserting them leaves the header in place.
        nwCtx.commit();

        insertDetailTableResults(nwId, results, testSuiteName);
        return nwId;
    }

    /**
     * This method "formats" output of job executable document into the results document.
     *
     * @param testSuiteName  Name of top-level suite associated with test results
     * @param jobSuccess     True if job was successful; False otherwise
     * @param lifecycle      Test suite lifecycle
     * @param suite          Test environment information of the run; may be null
     * @throws NwException Throw if database access fails
     */
    private void buildResultsDocument(String testSuiteName, boolean jobSuccess, String lifecycle, TestTenantEnvironmentController suite) throws NwException {
        // Update iteration count
        setIteration(fetchCurrentIteration(testSuiteName).longValue());

        // Get current time
        ZonedDateTime dateTime = ZonedDateTime.now();

        // Convert to MongoDB-friendly Timestamp
        Timestamp currentTimestamp = new Timestamp(dateTime.toInstant().toEpochMilli());
        // Replaces the millisecond fraction with the full nanosecond value of the same instant.
        currentTimestamp.setNanos(dateTime.getNano());
        NwDateUtils.toISODateTime(currentTimestamp);
        // Update duration / runtime
        Duration dur = Duration.between(startDate, dateTime);
        // Renders the duration as a time of day, so 3725 s becomes 01:02:05. Durations of 24 hours
        // or more wrap, so 25 h shows as 01:00:00.
        LocalTime formattedDur = LocalTime.MIDNIGHT.plus(dur);
        String runTime = DateTimeFormatter.ofPattern("HH:mm:ss").format(formattedDur);
        currentTime = NwDateUtils.toISODateTime(currentTimestamp);
        resultsDoc.put("NWATTestSuiteName", testSuiteName);
        resultsDoc.put("NWATTestRunNumber", (double) iteration);
        // Precedence is system error, then any failure, then any skip, then success. Batch
        // statistics are updated only for Failure and Success, and only for batch runs.
        if (!jobSuccess) {
            resultsDoc.put("NWATTestResultStatus", "FailedSystemErrors");
        } else if (numFailures > 0) {
            resultsDoc.put("NWATTestResultStatus", "Failure");
            if (this.jobNumber != -1) {
                ActiveTestResults activeTestResultsObj = new ActiveTestResults(this.nwCtx);
                activeTestResultsObj.updateBatchStatistics(this.jobNumber, false);
            }
        } else if (numSkipped > 0) {
            resultsDoc.put("NWATTestResultStatus", "Skipped");
        } else {
            resultsDoc.put("NWATTestResultStatus", "Success");
            if (this.jobNumber != -1) {
                ActiveTestResults activeTestResultsObj = new ActiveTestResults(this.nwCtx);
                activeTestResultsObj.updateBatchStatistics(this.jobNumber, true);
            }
        }
        if (this.jobNumber != -1) {
            resultsDoc.put("NWATTestBatchRunNumber", this.jobNumber);
        }
        resultsDoc.put("SystemGroup", family);
        resultsDoc.put("ProductModule", product);
        resultsDoc.put("TestArea", area);
        resultsDoc.put("NWATTestSuiteDate", currentTime);
        resultsDoc.put("NWATTestSuiteRuntime", runTime + " seconds");
        // Whole seconds only; the fraction is dropped.
        resultsDoc.put("NWATTestSuiteDuration", dur.getSeconds());
        resultsDoc.put("NWATTestActionSuccesses", numSuccesses);
        resultsDoc.put("NWATTestActionFailures", numFailures);
        resultsDoc.put("NWATTestActionSkipped", numSkipped);
        resultsDoc.put("Lifecycle", lifecycle);
        resultsDoc.put("NWATTestFlowCount", numTestFlows);
        resultsDoc.put("NWATTestActionCount", numTestActions);
        resultsDoc.put("NWATTestStepsCount", testStepsMetrics.getTotalNumSteps());
        resultsDoc.put("SetStepsCount", testStepsMetrics.getNumSetSteps());
        resultsDoc.put("NavigateStepsCount", testStepsMetrics.getNumNavigateSteps());
        resultsDoc.put("ValidateStepsCount", testStepsMetrics.getNumValidateSteps());
        resultsDoc.put("NWATTestFailureCategory", failureCategory);
        // Must follow the status and iteration assignments above, which appendTestResultStatus
        // reads.
        resultsDoc.put("NWATResultStatusHistory", this.appendTestResultStatus());
        String environmentName = "";
        // With no environment information, the name is stored as an empty string.
        if (suite != null) {
            environmentName = suite.getEnvironmentName();
        }
        resultsDoc.put("NWATResultEnvironmentName", environmentName);

    }

    /**
     * This method inserts results into the nwattestresultsdetail table.
     *
     * @param nwId          The nwId of the record in header table
     * @param results       List of test definitions with test results
     * @param testSuiteName Parent (or single) test suite for which results are being inserted
     * @throws NwException if database exception occurs during inserts
     */
    private void insertDetailTableResults(String nwId, List<AutomationTestDefinition> results, String testSuiteName) throws NwException {
        // A null result list writes no detail rows. The header written earlier is still kept.
        if (results == null) {
            return;
        } else {
            // One document is reused for every action. Each per-action field is reassigned on
            // every pass, so no value carries over from the previous action.
            Document detailResults = new Document();
            // One-based position of the action in the list, stored as both action number and
            // InternalSeq.
            int actionCount = 1;

            // Add Metadata
            detailResults.put("nwHeaderId", nwId);
            detailResults.put("NWATTestSuiteName", testSuiteName);
            detailResults.put("NWATTestRunNumber", iteration);
            detailResults.put("NWATTestSuiteDate", currentTime);

            for (AutomationTestDefinition result : results) {
                detailResults.put("NWATTestFlowName", result.getTestFlowName());
                detailResults.put("NWATTestActionName", result.getTestActionName());
                if (result.getStatus() == Passed.PASSED) {
                    detailResults.put("NWATTestActionStatus", "Success");
                } else if (result.getStatus() == Passed.FAILED) {
                    detailResults.put("NWATTestActionStatus", "Failure");
                } else {
                    detailResults.put("NWATTestActionStatus", "Skipped");
                }
                detailResults.put("NWATTestActionNumber", actionCount);
                detailResults.put("NWATTestResultLog", result.getLog());
                // Stored as the text form of the double, not as a number.
                detailResults.put("NWATTestActionRuntime", Double.toString(result.getRuntime()));
                detailResults.put("InternalSeq", actionCount);
                detailResults.put("NWATTestFailureCategory", result.getFailureCategory());

                // Insert detail record
                AutomationNateUtils.insert(this.nwCtx, AutomationNateUtils.createNateRecord("NWATTestResultsDetail", detailResults));
                actionCount++;
            }
            // Committed once after all detail rows are inserted.
            nwCtx.commit();

        }

    }
}
