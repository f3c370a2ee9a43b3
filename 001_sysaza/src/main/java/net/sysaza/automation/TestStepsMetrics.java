/*
 * Keeps running step counts for a test run, which TestResults copies into its results header
 * document. Callers add to the total directly. incrementStepTypeTotals classifies one step and
 * bumps at most one of the set, navigate or validate counters.
 */
package net.sysaza.automation;

public class TestStepsMetrics {

    private int totalNumSteps = 0;
    private int numSetSteps = 0;
    private int numNavigateSteps = 0;
    private int numValidateSteps;

    public int getTotalNumSteps() {
        return this.totalNumSteps;
    }

    public void addTotalNumSteps(int totalNumSteps) {
        this.totalNumSteps += totalNumSteps;
    }

    public int getNumSetSteps() {
        return this.numSetSteps;
    }

    public void addNumSetSteps(int numSetSteps) {
        this.numSetSteps += numSetSteps;
    }

    public int getNumNavigateSteps() {
        return this.numNavigateSteps;
    }

    public void addNumNavigateSteps(int numNavigateSteps) {
        this.numNavigateSteps += numNavigateSteps;
    }

    public int getNumValidateSteps() {
        return this.numValidateSteps;
    }

    public void addNumValidateSteps(int numValidateSteps) {
        this.numValidateSteps += numValidateSteps;
    }

    public TestStepsMetrics() {
        this.numNavigateSteps = 0;
    }

    /**
     * Never touches totalNumSteps, so callers must add to it separately. A type with no matching
     * enum, or in none of the three categories, is not counted. A type matching several is counted
     * only under the first in set, navigate, validate order.
     */
    public void incrementStepTypeTotals(TestStep step) {
        AutomationActionType stepType = AutomationActionType.getEnumFromValue(step.getType());
        if (stepType != null) {
            if (stepType.isSetStep()) {
                addNumSetSteps(1);
            } else if (stepType.isNavigateStep()) {
                addNumNavigateSteps(1);
            } else if (stepType.isValidateStep()) {
                addNumValidateSteps(1);
            }
        }
    }
}
