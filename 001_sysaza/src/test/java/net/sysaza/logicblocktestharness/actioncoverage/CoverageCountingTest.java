/*
 * Records coverage in two CoverageManagers, one per parent test, and merges their data into a
 * third. It then checks the merged BlockCoverage's overall and per-test percentages, rebuilds it
 * from its document and checks again after test A's share is deleted.
 */
package net.sysaza.logicblocktestharness.actioncoverage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CoverageCountingTest {

    @Test
    void coverageCountsActionsPerTestAndDeletesATestsShare() {
        LogicBlockTestCoverageKey key = new LogicBlockTestCoverageKey("Total", "base");
        CoverageManager run = new CoverageManager();
        run.addCoverage(key, "testLb", 1);
        run.addCoverage(key, "testLb", 1);
        run.addCoverage(key, "testLb", 2);
        // The parent test is set after the calls are recorded, yet the merged data still credits
        // them to A.
        run.setParentTest("A");

        CoverageManager other = new CoverageManager();
        other.addCoverage(key, "otherLb", 3);
        other.setParentTest("B");

        CoverageManager all = new CoverageManager();
        all.addAllBlockCoverage(run.getCoverageData());
        all.addAllBlockCoverage(other.getCoverageData());
        BlockCoverage block = all.getBlockCoverageData(key);
        block.setTotalExecutableActions(4);
        // Actions 1, 2 and 3 are covered out of 4, giving 0.75; A alone covers actions 1 and 2,
        // giving 0.5.
        assertEquals(0.75, all.getCoveragePercentage(key));
        assertEquals(0.5, all.getCoveragePercentage(key, "A"));
        assertEquals(2, block.getAction(1).getTestCoverage("A").getTimesCalled());

        BlockCoverage stored = new BlockCoverage(block.toDocument());
        stored.delete("A");
        // Only B's action 3 is left after the delete, so 1 of 4 gives 0.25.
        assertEquals(1, stored.getCoveredActions());
        assertEquals(0.25, stored.getCoveragePercentage());
        assertEquals(0.0, stored.extract("A").getCoveragePercentage());
    }
}
