package net.sysaza.logicblocktestharness.actioncoverage;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.sysaza.automation.AutomationNateUtils;
import net.sysaza.automation.NwSysAutomationException;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.nate.FetchOperation;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.logicblocktestharness.LogicBlockTestConstants;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwDataConversionException;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * CoverageManager is used to collect Logic Block coverage data as tests run. It holds a map of Logic Block lifecycle + logic block name
 * to block coverage data (which actions have been executed) and the tests that triggered execution.
 */
public class CoverageManager {
	/**
	 * One BlockCoverage per logic block name and lifecycle, collected in memory until written by
	 * updateCoverageData.
	 */
	private final Map<LogicBlockTestCoverageKey, BlockCoverage> lbCoverage = new ConcurrentHashMap<>();

	/**
	 * Add coverage data for the given action of a logic block accounting for the given test name. If there is already data for the combination of lifecycle
	 * + logic block name and action is already covered by other tests, the internal counter is incremented and the test added to the map (if necessary).
	 * 
	 * @param key unique identifier for the logic block being covered.
	 * @param testName test triggering coverage of the action
	 * @param actionNumber action being covered
	 */
	public void addCoverage(LogicBlockTestCoverageKey key, String testName, int actionNumber) {
		lbCoverage.computeIfAbsent(key, k -> new BlockCoverage(k.getLogicBlockName(), k.getLifecycle()))
				.markForCoverage(testName, actionNumber);
	}

	/**
	 * Get the percentage of coverage for a given logic block.
	 * @param key key uniquely identifying the logic block on a single server
	 * @return percentage of coverage for a logic block. If no coverage logged for the block or number of executable actions of the block is not set,
	 * returns <code>0.0</code>.
	 */
	public double getCoveragePercentage(LogicBlockTestCoverageKey key) {
		if (lbCoverage.containsKey(key)) {
			return lbCoverage.get(key).getCoveragePercentage();
		}

		return 0.0;
	}

	/**
	 * Get the percentage of coverage for a given logic block execution from a single test case.
	 * @param key identifier for logic block execution
	 * @param testName test to fetch coverage data for
	 * @return percentage of coverage for a logic block from the test. If no coverage logged for the block from the test 
	 * returns <code>0.0</code>.
	 */
	public double getCoveragePercentage(LogicBlockTestCoverageKey key, String testName) {
		if (lbCoverage.containsKey(key)) {
			// The extract keeps the block's total, so this is the test's own share. For example, 2
			// of 8 actions gives 0.25.
			return lbCoverage.get(key).extract(testName).getCoveragePercentage();
		}
		
		return 0.0;
	}

	private void addBlockCoverage(BlockCoverage newBlockCoverage) {
		// The key is rebuilt from the block itself. A block with a known name and lifecycle is
		// merged; otherwise it is stored as the same object.
		LogicBlockTestCoverageKey key = new LogicBlockTestCoverageKey(newBlockCoverage.getLogicBlockName(), newBlockCoverage.getLifecycle());
		if (lbCoverage.containsKey(key)) {
			lbCoverage.get(key).merge(newBlockCoverage);
		} else {
			lbCoverage.put(key, newBlockCoverage);
		}
	}

	public void addAllBlockCoverage(Iterable<BlockCoverage> coverageData) {
		for (BlockCoverage block : coverageData) {
			addBlockCoverage(block);
		}
	}

	public Collection<BlockCoverage> getCoverageData() {
		return lbCoverage.values();
	}

	public void setParentTest(String parentTestName) {
		for (BlockCoverage block : lbCoverage.values()) {
			block.setParentTest(parentTestName);
		}
	}

	/**
	 * Delete all test run data for a particular test
	 * @param nwCtx NwContext to use for data access
	 * @param testName test to delete data for
	 * @throws NwException if unable to access relevant data or if issues occur deleting data for the test
	 */
	public static void deleteCoverageDataForTest(NwContext nwCtx, String testName) throws NwException {
		// A null or empty name deletes nothing.
		if (testName == null || testName.isEmpty()) {
			return;
		}

		FetchSpecification contributingTestSpec = new FetchSpecification.Builder()
				.setTable("NWATLBContributingTests")
				.setFilterCriteria(new Document("NWATLBTestName", testName))
				.setSortOrder(Collections.singletonList("NWATLBPrimaryLB"))
				.build();
		FetchOperation contributingTestFetch = NateService.getService().createFetchOperation(nwCtx, contributingTestSpec);
		
		try (ResultSet contributingTestResult = contributingTestFetch.execute()) {
			while (contributingTestResult.hasNext()) {
				NateRecord contributingTestRecord = contributingTestResult.next();
				// Each contributing-test row points to its block coverage record through
				// nwHeaderId.
				String mainBlockCoverageId = contributingTestRecord.getDataDocument().getString("nwHeaderId");
				FetchSpecification blockCoverageSpec = new FetchSpecification.Builder()
						.setTable("NWATLBActionCoverage")
						.setFilterCriteria(new Document("nwId", mainBlockCoverageId))
						.setSortOrder(Collections.singletonList("LogicBlock"))
						.build();
				FetchOperation blockCoverageFetch = NateService.getService().createFetchOperation(nwCtx, blockCoverageSpec);
				// Fetched for update because each matching record is rewritten below.
				blockCoverageFetch.setForUpdate(true);
				try (ResultSet blockCoverageResult = blockCoverageFetch.execute()) {
					while (blockCoverageResult.hasNext()) {
						NateRecord blockCoverageRecord = blockCoverageResult.next();
						BlockCoverage bc = new BlockCoverage(blockCoverageRecord.getDataDocument());
						bc.delete(testName);

						Document updatedBCRec = blockCoverageRecord.getDataDocument();
						updatedBCRec.putAll(bc.toDocument());
						// The embedded contributing test list also loses this test, so it agrees
						// with the recomputed counts.
						updatedBCRec.getList("NWATLBContributingTests", Document.class)
								.removeIf(d -> testName.equals(d.getString("NWATLBTestName")));
						blockCoverageRecord.setDataDocument(updatedBCRec);
						AutomationNateUtils.upsert(nwCtx, blockCoverageRecord);
					}
				}
			}
		}
	}

	/**
	 * Fetch coverage data percentage for a single test run of the given logic block.
	 * @param nwCtx NwContext to use for data access
	 * @param key identifies a single execution of a logic block
	 * @param testName only coverage from this test will be analyzed
	 * @return percentage of logic block which was executed for the test
	 * @throws NwException if errors occur reading coverage data.
	 */
	public static double fetchCoveragePercentage(NwContext nwCtx, LogicBlockTestCoverageKey key, String testName) throws NwException {
		NateRecord rec = getActionCoverageRecord(nwCtx, key);
		// Reads the stored record, not the in-memory coverage.
		return new BlockCoverage(rec.getDataDocument()).extract(testName).getCoveragePercentage();
	}

	/**
	 * Save Logic Block action coverage data in NWS Data.
	 * 
	 * @param nwCtx NwContext that can be used to perform NWS data updates
	 * @param testName the test used to acquire coverage data
	 * @param testRunTime the run time of the test that triggered this data being written (set to Last Mod Date)
	 * 
	 * @throws NwException if any error occurs updating the logic block's coverage data
	 */
	public void updateCoverageData(NwContext nwCtx, String testName, String testRunTime) throws NwException {
		// delete outdated data in preparation for updated test information
		deleteCoverageDataForTest(nwCtx, testName);

		// get logic block level data.
		List<LogicBlockTestCoverageKey> sortedKeys = new ArrayList<>(lbCoverage.keySet());
		// Records are written in block name order; lifecycle plays no part in the order.
		sortedKeys.sort(Comparator.comparing(LogicBlockTestCoverageKey::getLogicBlockName));
		for (LogicBlockTestCoverageKey key : sortedKeys) {
			// Throws if the block's metadata is missing, which stops the remaining keys.
			Document lbRecord = getLogicBlockRecord(nwCtx, key);
			setLineCount(lbCoverage.get(key), lbRecord);

			NateRecord existingCoverageRecord = getActionCoverageRecord(nwCtx, key);
			BlockCoverage updatedCoverageData;
			// A record without an nwId has no stored coverage, so the collected data is written as
			// is.
			if (existingCoverageRecord.getNwId() == null || existingCoverageRecord.getNwId().isEmpty()) {
				updatedCoverageData = lbCoverage.get(key);
			} else {
				// existing record, update record
				Document existingCoverageDoc = existingCoverageRecord.getDataDocument();
				BlockCoverage existingBlockCoverage = new BlockCoverage(existingCoverageDoc);

				// This must run before replaceCoverageData so that stale tests are gone from the
				// existing coverage before the merge.
				deleteOutdatedTestData(nwCtx, existingCoverageRecord, existingBlockCoverage, lbRecord);
				updatedCoverageData = replaceCoverageData(lbCoverage.get(key), testName, lbRecord, existingBlockCoverage, existingCoverageRecord);
			}

			NateRecord updatedRecord = updateCoverageDataRecord(nwCtx, existingCoverageRecord, updatedCoverageData);
			// Uses the record returned by upsert, whose nwId becomes the subtable row's
			// nwHeaderId.
			updateContributingTestSubtable(nwCtx, updatedRecord, testName, testRunTime, key.getLogicBlockName());
		}
	}

	/**
	 * Get MetaData for the Logic Block with the given key.
	 * 
	 * @param nwCtx NwContext to use for NWS data access
	 * @param logicBlock Logic Block to fetch MetaData for
	 * @return the Document containing Logic Block MetaData
	 * @throws NwException if the meta data for the Logic Block cannot be fetched
	 */
	private static Document getLogicBlockRecord(NwContext nwCtx, LogicBlockTestCoverageKey logicBlock) throws NwException {
		try (MetadataQuery lbQuery = new MetadataQuery()) {
			lbQuery.loadSingleData(nwCtx, logicBlock.getLifecycle(),
					"LogicBlocks", "LogicBlock", logicBlock.getLogicBlockName(),
					BdmType.TENANTCORE, LogicBlockTestConstants.FIELD_TYPE_LOGIC_BLOCKS);

			if (!lbQuery.hasNext()) {
				throw new NwSysAutomationException(NwSysAutomationException.ErrorCode.LOGIC_BLOCK_NOT_FOUND,
						logicBlock.getLogicBlockName(), nwCtx.getZone(), logicBlock.getLifecycle());
			}

			return lbQuery.getNextDocument();
		}
	}

	/**
	 * Get an existing record that holds ActionCoverage data for a given Logic Block, if one exists.
	 * 
	 * @param nwCtx NwContext that can be used to access NWS Data
	 * @param logicBlock the Logic Block to fetch coverage data for
	 * 
	 * @return ActionCoverage record for the Logic Block
	 * @throws NwException if an error occurs fetching the needed coverage data 
	 */
	private static NateRecord getActionCoverageRecord(NwContext nwCtx, LogicBlockTestCoverageKey logicBlock) throws NwException {
		// Matches on both name and lifecycle, the same fields the key compares.
		Document lbFilter = new Document("$and", Arrays.asList(
				new Document("LogicBlock", logicBlock.getLogicBlockName()),
				new Document("Lifecycle", logicBlock.getLifecycle())
		));
		
		return AutomationNateUtils.getNateRecord(nwCtx, "NWATLBActionCoverage", lbFilter, true);
	}

	/**
	 * Update the input block coverage data object with total executable actions from the given logic block's MetaData. Sets
	 * <code>0</code> if the line count cannot be converted and <code>-1</code> if there is no line count.
	 * 
	 * @param block coverage object to set executable actions on
	 * @param lbRecord meta data containing line count of the logic block
	 */
	private static void setLineCount(BlockCoverage block, Document lbRecord) {
		// A null number means the count is unknown and sets -1, while a conversion failure sets 0;
		// both give a percentage of 0.0. intValue truncates, so 12.7 becomes 12.
		Double lineCount;
		try {
			lineCount = DataUtils.getSafeNumber(lbRecord.get("LineCount"));
		} catch (NwDataConversionException nwEx) {
			NwServerLogger.warning(() -> "Could not get logic block line count.", nwEx);
			lineCount = 0.0;
		}
		
		if (lineCount != null) {
			block.setTotalExecutableActions(lineCount.intValue());
		} else {
			block.setTotalExecutableActions(-1);
		}
	}

	/**
	 * Remove coverage data for tests that were run before the input Logic Block's last mod date.
	 *
	 * @param nwCtx NwContext that can be used to access NWS Data
	 * @param coverageRec coverage record whose contributing tests are updated
	 * @param coverage coverage data instance to update after deletion
	 * @param lbRecord NWS Data LogicBlock record to serve as a date reference
	 * @throws NwException if an error occurs deleting existing data
	 */
	private static void deleteOutdatedTestData(NwContext nwCtx, NateRecord coverageRec,
			BlockCoverage coverage, Document lbRecord) throws NwException {
		// Only this record's contributing tests dated at or before the block's last modified date
		// are removed.
		Document headerFilter = new Document("nwHeaderId", coverageRec.getNwId());
		Document dateFilter = new Document("NWATLBLastModDate",
				new Document("$lte", lbRecord.getString("nwLastModifiedDate")));
		Document filter = new Document("$and", Arrays.asList(headerFilter, dateFilter));

		// Collectors.toMap throws IllegalStateException if two entries share a test name.
		Map<String, Document> contributingTestsMap = coverageRec.getDataDocument()
				.getList("NWATLBContributingTests", Document.class)
				.stream().collect(Collectors.toMap(
						d -> d.getString("NWATLBTestName"), doc -> doc));

		FetchSpecification spec = new FetchSpecification.Builder()
				.setTable("NWATLBContributingTests")
				.setFilterCriteria(filter)
				.setSortOrder(Collections.singletonList("NWATLBPrimaryLB"))
				.build();

		FetchOperation fetch = NateService.getService().createFetchOperation(nwCtx, spec);
		fetch.setForUpdate(true);

		try (ResultSet result = fetch.execute()) {
			while (result.hasNext()) {
				NateRecord contributingTest = result.next();
				Document testDoc = contributingTest.getDataDocument();
				String testName = testDoc.getString("NWATLBTestName");
				// The test is removed from the in-memory counts, the embedded list and the
				// subtable row together, so all three stay consistent.
				coverage.delete(testName);
				contributingTestsMap.remove(testName);
				NateService.getService().createDeleteOperation(nwCtx, contributingTest).execute();
			}
		}

		// Now finally update the action coverage data instance
		List<Document> contributingTestsList = new ArrayList<>();
		contributingTestsList.addAll(contributingTestsMap.values());		
		// The embedded list is rewritten from the tests that remain.
		coverageRec.setDataDocument(coverageRec.getDataDocument()
				.append("NWATLBContributingTests", contributingTestsList));
	}

	/**
	 * Determine if the data should be replaced or appended to the existing coverage data.
	 * 
	 * @param newCoverage the coverage data from the currently running test
	 * @param testName the name of the test that generated the input logic block and action coverage
	 * @param lbRecord the Logic Block record for the corresponding coverage and test
	 * @param existingCoverage the previous coverage data instance
	 * @param existingCoverageRecord the previous coverage data record
	 * 
	 * @return the selected block coverage data object to store
	 */
	static BlockCoverage replaceCoverageData(BlockCoverage newCoverage, String testName,
			Document lbRecord, BlockCoverage existingCoverage, NateRecord existingCoverageRecord) {
		
		Document existingCoverageDoc = existingCoverageRecord.getDataDocument();
		ZonedDateTime lbLastMod = NwDateUtils.toZonedDateTime(
				lbRecord.getString("nwLastModifiedDate"));
		ZonedDateTime coverageLastMod = NwDateUtils.toZonedDateTime(
				existingCoverageDoc.getString("NWATLBLastModDate"));
		
		// With no stored date, or a block changed after the stored coverage, the new data replaces
		// everything. Otherwise this test's old counts are removed first so a rerun does not
		// double them, and the new data is then merged in.
		if (coverageLastMod == null || lbLastMod.isAfter(coverageLastMod)) {
			// no coverage date or updated logic block - replace old data
			return newCoverage;
		} else {
			existingCoverage.delete(testName);
			existingCoverage.merge(newCoverage);
			return existingCoverage;
		}
	}

	/**
	 * Add data from the new coverage data instance to the corresponding coverage record in NWS Data.
	 * 
	 * @param nwCtx NwContext that can be used to access NWS Data
	 * @param coverageRecord the existing coverage record to update
	 * @param coverageData the coverage data instance to store
	 * 
	 * @return the updated record produced from the coverage data and the input record
	 * @throws NwException if an error occurs updating the coverage record
	 */
	private static NateRecord updateCoverageDataRecord(NwContext nwCtx, 
			NateRecord coverageRecord, BlockCoverage coverageData) throws NwException {
		
		Document updatedCoverageRec = coverageRecord.getDataDocument();
		updatedCoverageRec.putAll(coverageData.toDocument());
		coverageRecord.setDataDocument(updatedCoverageRec);
		coverageRecord.dataDocumentPut("NWATLBLastModDate", NwDateUtils.toISODateTimeNow());

		return AutomationNateUtils.upsert(nwCtx, coverageRecord);
	}

	/**
	 * Add or update the contributing test data to the sub-table of main Logic Block.
	 * 
	 * @param nwCtx NwContext that can be used to access NWS Data
	 * @param mainCoverageRecord the main coverage record that represents the Logic Block
	 * @param testName the name of the test that provided this test coverage
	 * @param runTime the time the test that provided this coverage was run
	 * @param logicBlockName the name of the Logic Block covered
	 * 
	 * @throws NwException if an error occurs updating the coverage subtable
	 */
	private static void updateContributingTestSubtable(NwContext nwCtx, NateRecord mainCoverageRecord,
			String testName, String runTime, String logicBlockName) throws NwException {
		String coverageNwId = mainCoverageRecord.getNwId();

		Document filter = new Document("$and", Arrays.asList(
				new Document("nwHeaderId", coverageNwId),
				new Document("NWATLBTestName", testName))
		);
		// One row per coverage record and test name; an existing row is reused, so a rerun updates
		// it instead of adding another.
		NateRecord contributingTestRecord = AutomationNateUtils.getNateRecord(
				nwCtx, "NWATLBContributingTests", filter, true);
		Document contributingTest = new Document()
				.append("nwHeaderId", coverageNwId)
				.append("NWATLBTestName", testName)
				.append("LogicBlock", logicBlockName)
				.append("NWATLBLastModDate", runTime);
		// The whole row document is replaced by these four fields.
		contributingTestRecord.setDataDocument(contributingTest);

		AutomationNateUtils.upsert(nwCtx, contributingTestRecord);
	}
	
	/**
	 *  Fetch Block Coverage data for the given logic block key.
	 * @param key lifecycle and logic block name to fetch coverage data for
	 * @return block coverage data, or null if there is no coverage data for the lifecycle and logic block name
	 */
	protected BlockCoverage getBlockCoverageData(LogicBlockTestCoverageKey key) {
		if (lbCoverage.containsKey(key)) {
			return lbCoverage.get(key);
		}
		return null;
	}
}
