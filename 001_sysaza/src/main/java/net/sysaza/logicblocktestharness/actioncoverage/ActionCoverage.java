package net.sysaza.logicblocktestharness.actioncoverage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Coverage data for a logic block action. Detailed test data counts the number of times a test triggered execution of an action for the given
 * test name.
 */
public class ActionCoverage {
	static final String TIMES_CALLED = "timesCalled";

	/**
	 * Running total across all tests; markForCoverage, merge, delete and extract all adjust it,
	 * and any value above zero counts as covered.
	 */
	private int totalTimesCalled;
	private Map<String, SingleTestCoverage> singleRunCoverages = new ConcurrentHashMap<>();

	/**
	 * Create a new empty action coverage instance for test data analysis. 
	 */
	public ActionCoverage() {
		this(0);
	}

	/**
	 * Create an action coverage instance to mark covered action with detailed coverage capturing to be set via setParentTest/markForCoverage.
	 * 
	 * @param timesCalled number of times action is called.
	 */
	public ActionCoverage(int timesCalled) {
		totalTimesCalled = timesCalled;
	}

	/**
	 * Create action coverage record previously persisted in DB.
	 * 
	 * @param doc DB representation of action coverage
	 */
	protected ActionCoverage(@NonNull Document doc) {
		// getInteger returns an Integer, so a document without this field throws
		// NullPointerException on unboxing.
		totalTimesCalled = doc.getInteger(TIMES_CALLED);
		List<Document> testCoverage = doc.getList("contributingTests", Document.class);
		// A document without "contributingTests" loads only the total, with no per-test entries.
		if (testCoverage != null) {
			for (Document singleTestDoc : testCoverage) {
				SingleTestCoverage coverage = new SingleTestCoverage(singleTestDoc);
				// Entries are keyed by test name, so a later entry with the same name replaces an
				// earlier one.
				singleRunCoverages.put(coverage.getTestName(), coverage);
			}
		}
	}

	/**
	 * Mark that the given action has been executed for the given test
	 * 
	 * @param testName test name
	 */
	public void markForCoverage(@NonNull String testName) {
		++totalTimesCalled;
		// A new test's entry is counted once on creation, so its count rises by the same one added
		// to the total.
		if (singleRunCoverages.containsKey(testName)) {
			singleRunCoverages.get(testName).increment();
		} else {
			SingleTestCoverage newCoverage = new SingleTestCoverage(testName);
			newCoverage.increment();
			singleRunCoverages.put(testName, newCoverage);
		}
	}

	/**
	 * Nest all current test coverage under a single parent test.
	 * 
	 * @param parentTestName parent test name
	 */
	protected void setParentTest(@NonNull String parentTestName) {
		// The map is replaced rather than cleared: all current test entries become children of one
		// entry keyed by the parent name, and the total is unchanged.
		SingleTestCoverage parentTestCoverage = new SingleTestCoverage(parentTestName);
		parentTestCoverage.addChildTests(singleRunCoverages.values());
		Map<String, SingleTestCoverage> nestedTests = new ConcurrentHashMap<>();
		nestedTests.put(parentTestName, parentTestCoverage);
		singleRunCoverages = nestedTests;
	}

	/**
	 * Test if this action has been covered by any test.
	 * 
	 * @return true if the action has been covered by any test, false otherwise.
	 */
	public boolean isCovered() {
		return totalTimesCalled > 0;
	}

	/**
	 * Merge other action coverage into this coverage.
	 * @param with other action coverage to merge into this one.
	 */
	public void merge(ActionCoverage with) {
		totalTimesCalled += with.totalTimesCalled;
		// Matching test names merge into the existing entry; new names are added as the same
		// objects held by the other instance.
		for (Map.Entry<String, SingleTestCoverage> withEntry : with.singleRunCoverages.entrySet()) {
			if (singleRunCoverages.containsKey(withEntry.getKey())) {
				singleRunCoverages.get(withEntry.getKey()).merge(withEntry.getValue());
			} else {
				singleRunCoverages.put(withEntry.getKey(), withEntry.getValue());
			}
		}
	}

	/**
	 * Extract coverage data for a single test name. If no data was found for the test, returns an instance of {@link ActionCoverage} which
	 * is not covered.
	 * @param testName test name to filter coverage on.
	 * @return copy containing only coverage for the input test.
	 */
	public ActionCoverage extract(String testName) {
		// The total comes from the one test's entry alone. For example, counts of 3 for test A and
		// 2 for test B give an extract for A with a total of 3.
		ActionCoverage ac = new ActionCoverage();

		if (singleRunCoverages.containsKey(testName)) {
			SingleTestCoverage extractedStc = new SingleTestCoverage(singleRunCoverages.get(testName));
			ac.totalTimesCalled = extractedStc.getTimesCalled();
			ac.singleRunCoverages.put(testName, extractedStc);
		}

		return ac;
	}

	/**
	 * Remove data related to this test from the action coverage data.
	 * @param testName test to remove coverage data for.
	 */
	public void delete(String testName) {
		// Subtract before removing. For example, a total of 5 with test A at 3 leaves 2. An
		// unknown name changes nothing.
		if (singleRunCoverages.containsKey(testName)) {
			totalTimesCalled -= singleRunCoverages.get(testName).getTimesCalled();
		}

		singleRunCoverages.remove(testName);
	}

	/**
	 * Get document representation for persistence of action coverage in NWS Data.
	 * @return document representation of action coverage for persistence in NWS Data.
	 */
	public Document toDocument() {
		List<Document> contributingTests = new ArrayList<>();
		for (SingleTestCoverage coverage : singleRunCoverages.values()) {
			contributingTests.add(coverage.toDocument());
		}
		Document doc = new Document();
		doc.put(TIMES_CALLED, totalTimesCalled);
		doc.put("contributingTests", contributingTests);
		return doc;
	}

	/**
	 * Get names of all the tests that provided coverage for this action.
	 * @return names of all tests that provided coverage for this action.
	 */
	public Set<String> getContributingTests() {
		// Returns the map's live key view, so later changes to this instance show in it.
		return singleRunCoverages.keySet();
	}

	/**
	 * Get total number times action is called across all tests.
	 * @return total number times action is covered across all tests.
	 */
	protected int getTimesCalled() {
		return totalTimesCalled;
	}

	/**
	 * Get coverage for the input test name. If there is no coverage for the test, returns null.
	 * @param testName name of test to fetch coverage for
	 * @return coverage for the input test. If there is no coverage data, returns null.
	 */
	protected SingleTestCoverage getTestCoverage(String testName) {
		if (singleRunCoverages.containsKey(testName)) {
			return singleRunCoverages.get(testName);
		}

		return null;
	}
}
