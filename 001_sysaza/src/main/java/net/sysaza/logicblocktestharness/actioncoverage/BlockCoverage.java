package net.sysaza.logicblocktestharness.actioncoverage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Coverage for one logic block in one lifecycle: action number mapped to that action's coverage.
 */
public class BlockCoverage {
	private String logicBlockName;
	private String lifecycle;
	private int totalExecutableActions;
	private Map<Integer, ActionCoverage> actions = new ConcurrentHashMap<>();

	public BlockCoverage(@NonNull String logicBlockName, @NonNull String lifecycle) {
		this.logicBlockName = logicBlockName;
		this.lifecycle = lifecycle;
		// -1 marks the executable action count as unknown, and getCoveragePercentage then returns
		// 0.0.
		this.totalExecutableActions = -1;
	}

	protected BlockCoverage(@NonNull Document doc) {
		logicBlockName = doc.getString("LogicBlock");
		lifecycle = doc.getString("Lifecycle");
		// Unboxing throws NullPointerException if this field is absent.
		totalExecutableActions = doc.getInteger("NWATLBTotalExecutableActions");
		// Name and lifecycle are required because merge compares them.
		Objects.requireNonNull(logicBlockName);
		Objects.requireNonNull(lifecycle);
		Document actionsDoc = doc.get("NWATLBActionCoverageData", Document.class);
		if (actionsDoc != null) {
			for (String actionNumberAsStr : actionsDoc.keySet()) {
				// Action numbers are stored as string keys, such as "12", and parsed back; a
				// non-numeric key throws NumberFormatException.
				actions.put(Integer.parseInt(actionNumberAsStr), new ActionCoverage(actionsDoc.get(actionNumberAsStr, Document.class)));
			}
		}
	}

	/**
	 * Mark that the given action has been executed for the given test
	 * 
	 * @param testName test name
	 * @param actionNumber action number
	 */
	public void markForCoverage(@NonNull String testName, int actionNumber) {
		if (actions.containsKey(actionNumber)) {
			actions.get(actionNumber).markForCoverage(testName);
		} else {
			ActionCoverage newAction = new ActionCoverage();
			newAction.markForCoverage(testName);
			actions.put(actionNumber, newAction);
		}
	}

	public void setParentTest(String parentTestName) {
		for (ActionCoverage actionCoverage : actions.values()) {
			actionCoverage.setParentTest(parentTestName);
		}
	}

	void setTotalExecutableActions(int totalActions) {
		totalExecutableActions = totalActions;
	}

	/**
	 * Merge allows for the appending of the provided BlockCoverage to the current object.
	 * @param with second instance to merge with
	 */
	public void merge(BlockCoverage with) {
		// Coverage for a different block or lifecycle is ignored. The other instance's executable
		// action count is never taken.
		if (logicBlockName.equals(with.logicBlockName) && lifecycle.equals(with.lifecycle)) {
			for (Map.Entry<Integer, ActionCoverage> actionEntry : with.actions.entrySet()) {
				if (actions.containsKey(actionEntry.getKey())) {
					actions.get(actionEntry.getKey()).merge(actionEntry.getValue());
				} else {
					// The other instance's ActionCoverage is stored as the same object, not
					// copied.
					actions.put(actionEntry.getKey(), actionEntry.getValue());
				}
			}

		}
	}

	/**
	 * Extract coverage data from this instance related to only the input test. If there is no coverage data for the input test, the
	 * new copy produced will not contain any action coverage data, but may contain total executable actions.
	 * @param testName filter coverage data to this test
	 * @return copy containing only coverage data from the input test, or no coverage data if test not found
	 */
	public BlockCoverage extract(String testName) {
		BlockCoverage bc = new BlockCoverage(logicBlockName, lifecycle);
		// The total is copied even when the test covered nothing, so the copy's percentage uses
		// the same denominator.
		bc.totalExecutableActions = totalExecutableActions;

		for (Map.Entry<Integer, ActionCoverage> actionEntry : actions.entrySet()) {
			ActionCoverage extractedAC = actionEntry.getValue().extract(testName);
			// Only actions the test ran are kept, so the copy's covered count is that test's
			// alone.
			if (extractedAC.isCovered()) {
				bc.actions.put(actionEntry.getKey(), extractedAC);
			}
		}

		return bc;
	}

	/**
	 * Delete data from this instance that pertains to the input test name.
	 * @param testName remove all coverage data for this test from this instance's coverage data.
	 */
	public void delete(String testName) {
		for (Map.Entry<Integer, ActionCoverage> actionEntry : actions.entrySet()) {
			actionEntry.getValue().delete(testName);
			// Actions left with no calls are dropped so they stop counting as covered.
			// ConcurrentHashMap allows removal during this iteration.
			if (!actionEntry.getValue().isCovered()) {
				actions.remove(actionEntry.getKey());
			}
		}
	}

	/**
	 * @return document representation of the block coverage for persistence
	 */
	public Document toDocument() {
		Document actionsDoc = new Document();
		Set<String> contributingTests = new HashSet<>();

		for (Map.Entry<Integer, ActionCoverage> action : actions.entrySet()) {
			actionsDoc.put(action.getKey().toString(), action.getValue().toDocument());
			contributingTests.addAll(action.getValue().getContributingTests());
		}

		Document doc = new Document();

		doc.put("LogicBlock", logicBlockName);
		doc.put("Lifecycle", lifecycle);
		doc.put("NWATLBTotalExecutableActions", totalExecutableActions);
		doc.put("NWATLBNumActionsCovered", getCoveredActions());
		doc.put("NWATLBPercentCovered", getCoveragePercentage());
		doc.put("contributingTests", new ArrayList<>(contributingTests));
		// An empty action map is stored as null; the document constructor skips a missing or null
		// value.
		if (actionsDoc.size() < 1) {
			doc.put("NWATLBActionCoverageData", null);
		} else {
			doc.put("NWATLBActionCoverageData", actionsDoc);
		}

		return doc;
	}

	/**
	 * Get number of executable actions that have been covered by tests.
	 * @return number of executable actions covered by tests.
	 */
	public int getCoveredActions() {
		// Every stored action has been called at least once, so the map size is the covered count.
		return actions.size();
	}

	/**
	 * Get percentage of actions that are covered. Should be a value on the range <code>[0.0, 1.0]</code>. If the number of total actions is not
	 * set, returns <code>0.0</code>
	 * @return percentage of actions that are covered on the range <code>[0.0, 1.0]</code> or <code>0.0</code> if total actions not specified.
	 */
	public double getCoveragePercentage() {
		if (totalExecutableActions > 0) {
			// For example, 3 covered of 12 gives 0.25. The result is not capped, so more recorded
			// action numbers than the total give over 1.0.
			return (double)getCoveredActions() / (double)totalExecutableActions;
		}
		return 0.0;
	}

	public String getLogicBlockName() {
		return logicBlockName;
	}

	public String getLifecycle() {
		return lifecycle;
	}

	protected ActionCoverage getAction(int actionNumber) {
		if (actions.containsKey(actionNumber)) {
			return actions.get(actionNumber);
		}
		return null;
	}

	protected int getTotalExecutableActions() {
		return totalExecutableActions;
	}
}
