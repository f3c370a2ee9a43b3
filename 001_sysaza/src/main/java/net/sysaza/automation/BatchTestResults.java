package net.sysaza.automation;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.nate.FetchOperation;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.InsertOperation;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.bson.Document;

/**
 * Compares the failure records of two batch runs, possibly in different zones. Failures found in
 * only one run are stored in NWATCompareRunFailures, all under one generated comparison run
 * number.
 */
public class BatchTestResults {

	private static final String NWAT_TEST_RESULTS = "NWATTestResults";

	private NwContext nwCtx;

	/** Provides a way to keep track of the run number so users can compare comparison run numbers */
	private int runNumber;

	/**
	 * Run number 1 is kept when NWATCompareRunFailures holds no numbered record yet.
	 */
	public BatchTestResults(NwContext nwContext) {
		nwCtx = nwContext;
		runNumber = 1;
	}

	/**
	 * The payload's batch run numbers may be any number (JSON gives doubles or integers). The run
	 * number is generated first so every inserted record shares it. Returns the context built for the compare-to zone.
	 */
	public NwContext compareRunFailures(Document payload) throws NwException {

		// Generate the comparison run number
		generateRunNumber();

		// Parse Payload and Set Test Job numbers
		int currentJobNumber = payload.get("NWATTestBatchRunNumber", Number.class).intValue();

		// The compare-to zone is resolved before any insert, so an unknown zone throws
		// RECORD_NOT_FOUND and nothing is written.
		String compareToBaseZone = payload.getString("NWATCompareToZone");
		int compareToJobNumber = payload.get("NWATCompareToBatchRunNumber", Number.class).intValue();
		NwContext compareToNwContext = buildNwContextFromZoneData(fetchZoneData(compareToBaseZone));

		// When comparing rerun stats, look up the job number of the rerun for each job
		if (payload.getBoolean("NWATRerunStats")) {
			// Each rerun is looked up in its own job's zone context, and a job without a rerun
			// throws before anything is inserted. The stored records still carry the original job
			// numbers from the payload.
			currentJobNumber = fetchRerunNumberFromJobNumber(nwCtx, currentJobNumber);
			compareToJobNumber = fetchRerunNumberFromJobNumber(compareToNwContext, compareToJobNumber);
		}

		// Compare the failure records and create the diff list
		List<Document> diff = compareTestSuites(
			fetchBatchRunTestFailures(nwCtx, currentJobNumber),
			fetchBatchRunTestFailures(compareToNwContext, compareToJobNumber),
			payload
		);

		// Insert the diff records to the CompareRunFailures table
		insertCompareFailureResults(diff, payload);

		return compareToNwContext;
	}

	/**
	 * Rather than force the user to provide a "Comparison Run Number", we generate one instead
	 * 1. Start at 1 for new collection
	 * 2. If there are records, find largest number
	 * 3. Increment by 1 and use as the run number
	 *
	 * @throws NwException
	 */
	private void generateRunNumber() throws NwException {
		// Sorting descending with a limit of 1 returns the highest stored number; e.g. a highest
		// of 7 gives a run number of 8.
		FetchSpecification.Builder specBuilder = new FetchSpecification.Builder();
		specBuilder.setTable("NWATCompareRunFailures");
		specBuilder.setPaging(new Document("limit", 1));
		specBuilder.setSortOrder(Arrays.asList("-NWATComparisonRunNumber"));
		// Records without a comparison run number are excluded so they cannot become the top
		// sorted row.
		specBuilder.setFilterCriteria(new Document("NWATComparisonRunNumber", new Document("$notempty", "")));

		// Run the fetch
		FetchOperation fetchOp = NateService.getService().createFetchOperation(nwCtx, specBuilder.build());
		try (ResultSet resultSet = fetchOp.execute()) {
			if (resultSet.hasNext()) {
				Document comparisonResult = resultSet.next().getDataDocument();

				// When no number is found the field keeps its current value, which is 1 for a new
				// instance.
				if (comparisonResult.getInteger("NWATComparisonRunNumber") != null) {
					runNumber = comparisonResult.getInteger("NWATComparisonRunNumber")+1;
				}
			}
		}
	}

	/**
	 * Finds a match in the NWATAutomationEnvironment table
	 * @param baseZone It is either the BaseZone or TestZone of the record
	 * @return Document that contains the baseZoneData
	 */
	public Document fetchZoneData(String baseZone) throws NwException {
		// The zone may match either field; when several records match, only the first returned is
		// used.
		Document zoneFilter = new Document("$or", Arrays.asList(
			new Document("NWATBaseZone", baseZone),
			new Document("NWATTestZone", baseZone))
		);

		FetchSpecification.Builder specBuilder = new FetchSpecification.Builder();
		specBuilder.setTable("NWATAutomationEnvironment");
		specBuilder.setFilterCriteria(zoneFilter);

		// Run the fetch
		FetchOperation fetchOp = NateService.getService().createFetchOperation(nwCtx, specBuilder.build());
		try (ResultSet resultSet = fetchOp.execute()) {
			if (resultSet.hasNext()) {
				return resultSet.next().getDataDocument();
			} else {
				throw new NwSysAutomationException(NwSysAutomationException.ErrorCode.RECORD_NOT_FOUND, baseZone + " does not match any base or test zone");
			}
		}
	}

	public NwContext buildNwContextFromZoneData(Document zoneData) throws NwException {
		// The context always targets the record's test zone and tenant, even when the match was on
		// NWATBaseZone. User and lifecycle come from the current context.
		return new NwUserContextBuilder(nwCtx.getUser())
			.setZone(zoneData.getString("NWATTestZone"))
			.setTenant(zoneData.getString("NWATTestZoneTenant"))
			.setLifecycle(nwCtx.getLifecycle())
			.build();
	}

	/**
	 * Returns the job number of the Rerun for a Job Number
	 *
	 * @param nwContext NwContext
	 * @param jobNumber original job number
	 * @return job number of the rerun
	 * @throws NwException
	 */
	private static int fetchRerunNumberFromJobNumber(NwContext nwContext, int jobNumber) throws NwException {
		// The rerun is found by exact name, e.g. job 42 looks for "Rerun from Job 42"; the first
		// match wins.
		Document rerunTestName = new Document("BatchTestName","Rerun from Job " + jobNumber);
		FetchSpecification.Builder specBuilder = new FetchSpecification.Builder();
		specBuilder.setTable("ActiveJobMetrics");
		specBuilder.setFilterCriteria(rerunTestName);
		FetchOperation fetchOp = NateService.getService().createFetchOperation(nwContext, specBuilder.build());
		try (ResultSet resultSet = fetchOp.execute()) {
			if (resultSet.hasNext()) {
				return resultSet.next().getDataDocument().getInteger("NWATTestBatchRunNumber");
			} else {
				throw new NwSysAutomationException(NwSysAutomationException.ErrorCode.RECORD_NOT_FOUND, "Rerun for job number " + jobNumber + " not found");
			}
		}
	}

	/**
	 * Returns the list of failures related to a batchRunTestNumber (Comparison Job)
	 * First attempts the NWATTestResultsHeader table for records
	 * 		If none are found, fetches them from the NWATTestResults table
	 *
	 * @param nwContext	NwContext
	 * @param jobNumber JobNumber
	 * @return List of failures related to a JobNumber
	 * @throws NwException
	 */
	private static List<Document> fetchBatchRunTestFailures(NwContext nwContext, int jobNumber) throws NwException {
		// Both tables are queried with the same filter: one job number and a status of "Failure"
		// or "Failed to Run".
		List<Document> failedBatchRunSuites = new ArrayList<>();

		/* The filter needs to implement AND because we want all failure records related to ONLY 1 jobNumber */
		Document jobNumberAndFailedStatusFilter = new Document("$and", Arrays.asList(
			new Document("NWATTestBatchRunNumber", jobNumber),
			new Document("$or", Arrays.asList(
				new Document("NWATTestResultStatus", "Failure"),
				new Document("NWATTestResultStatus", "Failed to Run")
			))
		));

		FetchSpecification.Builder specBuilder = new FetchSpecification.Builder();
		specBuilder.setTable("NWATTestResultsHeader");
		specBuilder.setFilterCriteria(jobNumberAndFailedStatusFilter);

		FetchOperation fetchOp = NateService.getService().createFetchOperation(nwContext, specBuilder.build());
		try {
			// Run the fetch
			try (ResultSet resultSet = fetchOp.execute()) {
				while (resultSet.hasNext()) {
					failedBatchRunSuites.add(resultSet.next().getDataDocument());
				}

				// An empty header result is treated like an unreadable header table and falls back
				// to NWATTestResults.
				if (!failedBatchRunSuites.isEmpty()) {
					return failedBatchRunSuites;
				}

				/* No header records were found, so attempt the fetch again from the NWATTestResults table */
				return fetchTestFailuresFromTestResults(nwContext, jobNumberAndFailedStatusFilter);
			}
		} catch (NwException e) {
			// If trying to access the table results in error, attempt to access from TestResults table
			return fetchTestFailuresFromTestResults(nwContext, jobNumberAndFailedStatusFilter);
		}
	}

	/**
	 * Fetches the failure records from the NWATTestResults table
	 *
	 * @param nwContext	NwContext
	 * @param filter of the NWATTestResults
	 * @throws NwException
	 */
	private static List<Document> fetchTestFailuresFromTestResults(NwContext nwContext, Document filter) throws NwException {
		// Returns an empty list, not an exception, when the job has no failures.
		List<Document> failedBatchRunSuites = new ArrayList<>();
		FetchSpecification.Builder specBuilder = new FetchSpecification.Builder();
		specBuilder.setTable(NWAT_TEST_RESULTS);
		specBuilder.setFilterCriteria(filter);

		// Run the fetch
		FetchOperation fetchOp = NateService.getService().createFetchOperation(nwContext, specBuilder.build());
		try (ResultSet resultSet = fetchOp.execute()) {
			while (resultSet.hasNext()) {
				failedBatchRunSuites.add(resultSet.next().getDataDocument());
			}
		}

		return failedBatchRunSuites;
	}

	/**
	 * Returns the failures that occur in only one of the two jobs.
	 * Failures are matched by TestSuiteName and Failure Category; each returned
	 * document is tagged with the zone it failed in.
	 *
	 * @param testSuiteResults failures of the current job
	 * @param compareToTestSuiteResults failures of the compare to job
	 * @return failures not shared by both jobs
	 */
	private static List<Document> compareTestSuites(List<Document> testSuiteResults, List<Document> compareToTestSuiteResults, Document payload) {
		/* The list of failures which represent the difference of the comparisons */
		List<Document> diff = new ArrayList<>();

		/* Create a mapping with the key and failure category to help us use a hash in search */
		Map<ImmutablePair, Document> failureMap = new HashMap<>();
		Map<ImmutablePair, Document> compareToFailureMap = new HashMap<>();

		// Combine the suite name and failure category to create a single key that we can hash
		HashSet<ImmutablePair> nameCategory = new HashSet<>(convertDocumentToFailurePair(testSuiteResults, failureMap));
		// A failure is identified by suite name plus failure category. A suite failing in both
		// jobs with different categories therefore appears twice in the diff, once per side.
		// Example: current {(A,1),(B,2)} and compare-to {(B,2),(C,3)} give (A,1) tagged with the
		// base zone and (C,3) tagged with the compare-to zone.
		HashSet<ImmutablePair> compareToNameCategory = new HashSet<>(convertDocumentToFailurePair(compareToTestSuiteResults, compareToFailureMap));

		// Collect failures of the current job that are missing from the compare to job
		for (ImmutablePair suiteFailure : nameCategory) {
			if (!compareToNameCategory.contains(suiteFailure)) {
				// Source Zone is used to show which parent zone the test failed on
				Document suite = failureMap.get(suiteFailure);
				// The fetched document itself is changed, not a copy. Diff order follows HashSet
				// iteration and is not stable.
				suite.put("NWATSourceZone", payload.getString("NWATBaseZone"));
				diff.add(suite);
			}
		}

		// Check if the test suite was passing in Current but failing in the old job
		for (ImmutablePair suiteFailure : compareToNameCategory) {
			if (!nameCategory.contains(suiteFailure)) {
				// Source Zone is used to show which parent zone the test failed on
				Document suite = compareToFailureMap.get(suiteFailure);
				suite.put("NWATSourceZone", payload.getString("NWATCompareToZone"));
				diff.add(suite);
			}
		}

		return diff;
	}

	/**
	 * Combines the TestSuite name and the Failure Category into a ImmutablePair
	 * which is kept with the full test document in a map. This helps us determine
	 * the difference between the failures by checking to see if a failure pair from
	 * one is in the other
	 *
	 * @param suites List of documents
	 * @param failureMap The HashMap to link the pair to the document
	 * @return List of pairs related to the document
	 */
	private static List<ImmutablePair> convertDocumentToFailurePair(List<Document> suites, Map<ImmutablePair, Document> failureMap) {
		// Duplicate pairs stay in the returned list, but the map keeps only the last document for
		// each pair. The caller's HashSet collapses the duplicates, giving one diff record per
		// pair.
		List<ImmutablePair> suiteFailurePairs = new ArrayList<>();
		for (Document suiteDoc : suites) {
			ImmutablePair<String, String> suitePair = new ImmutablePair<>(
				suiteDoc.getString("NWATTestSuiteName"),
				suiteDoc.getString("NWATTestFailureCategory"));

			suiteFailurePairs.add(suitePair);
			failureMap.put(suitePair, suiteDoc);
		}

		return suiteFailurePairs;
	}


	/**
	 * Inserts the diff records into the NWATCompareRunFailures table
	 *
	 * @param resultRecords Diff records between the two jobs
	 * @throws NwException
	 */
	private void insertCompareFailureResults(List<Document> resultRecords, Document payload) throws NwException {
		// With no differences, one record holding only the payload fields is still inserted, so
		// every comparison run leaves a row.
		List<Document> recordsToInsert = new ArrayList<>();

		// If no documents exist in List, build records needed with empty fields
		if (resultRecords.isEmpty())
			recordsToInsert.add(buildRequiredFields(null, payload));
		// Build records needed for NateInserts
		else {
			for (Document record : resultRecords) {
				recordsToInsert.add(buildRequiredFields(record, payload));
			}
		}

		// Insert the Diff records into the table
		for (Document diffRecord :  recordsToInsert) {
			NateRecord nateRecord = new NateRecord.Builder()
					.table("NWATCompareRunFailures")
					.dataDocument(diffRecord)
					.build();

			// Create the Insert Operation
			InsertOperation insert = NateService.getService().createInsertOperation(nwCtx, nateRecord);

			insert.execute();
			// Each record is committed on its own; if a later insert throws, the records already
			// committed stay.
			nwCtx.commit();
		}

	}

	/**
	 * Builds the document that will be inserted into the Database
	 *
	 * @param result diff record, or null when there are no differences
	 * @return record
	 */
	private Document buildRequiredFields(Document result, Document payload) {

		// NWATTestRunNumber is copied as a double when stored as one, and as an integer otherwise.
		// A missing value goes through the double branch and is stored as null.
		Document record = new Document();

		// These field always populate
		record.put("NWATBaseZone", payload.getString("NWATBaseZone"));
		// Run numbers arrive as any number and are stored as ints, e.g. 12.0 becomes 12.
		record.put("NWATTestBatchRunNumber", payload.get("NWATTestBatchRunNumber", Number.class).intValue());
		record.put("NWATCompareToZone", payload.getString("NWATCompareToZone"));
		record.put("NWATCompareToBatchRunNumber", payload.get("NWATCompareToBatchRunNumber", Number.class).intValue());
		record.put("NWATRerunStats", payload.getBoolean("NWATRerunStats"));
		// Every record from one comparison shares this number.
		record.put("NWATComparisonRunNumber", runNumber);
		// The timestamp is taken per record, when that record is built.
		record.put("BatchRunEndTime", NwDateUtils.toISODateTime(ZonedDateTime.now()));

		// These fields only populate with diff results
		if (result != null) {
			record.put("NWATTestSuiteDate", result.getString("NWATTestSuiteDate"));
			record.put("NWATSourceZone", result.getString("NWATSourceZone"));
			// The suite name is stored under a different field name than in the source record.
			record.put("NWATCompareTestSuiteName", result.getString("NWATTestSuiteName"));
			record.put("NWATTestResultStatus", result.getString("NWATTestResultStatus"));
			record.put("NWATTestFailureCategory", result.getString("NWATTestFailureCategory"));
			record.put("NWATResultStatusHistory", result.getString("NWATResultStatusHistory"));
			record.put("NWATTestSuiteRuntime", result.getString("NWATTestSuiteRuntime"));
			record.put("SystemGroup", result.getString("SystemGroup"));
			record.put("ProductModule", result.getString("ProductModule"));
			record.put("TestArea", result.getString("TestArea"));

			// Make sure the number is properly handled as a double or integer
			try {
				// If this is a Double value, add as Double
				record.put("NWATTestRunNumber", result.getDouble("NWATTestRunNumber"));
			} catch (Exception e) {
				// Otherwise it is stored as an integer
				record.put("NWATTestRunNumber", result.getInteger("NWATTestRunNumber"));
			}
		}

		return record;
	}
}
