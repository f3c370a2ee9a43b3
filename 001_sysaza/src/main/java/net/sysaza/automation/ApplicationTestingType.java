/*
 * Kinds of application test run, with predicates that group the constants for callers. The kind is
 * derived either from a constant name via `getType(String)` or from a library method type via
 * `getType(MethodType)`.
 */
package net.sysaza.automation;

import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;

public enum ApplicationTestingType {
    SUITE,
    SUITE_WITH_OPTIONS,
    SUITE_NIGHTLY,
    SUITE_BATCH_WITH_OPTIONS,
    SUITE_TEST_DESIGN,
    SUITE_TEST_DESIGN_REGRESSION,
    SUITE_TEST_PSR,
    SUITE_TEST_ALL_PSR,
    ACTION,
    ACTION_WITH_OPTIONS,
    APP_TEST_IMPORT_RECORDING,
    BATCH_COMPARISON,
    ACTION_DATA_TRANSFER;

    public static ApplicationTestingType getType(String type) {
        // Uses `Enum.valueOf`, so a name that matches no constant throws
        // `IllegalArgumentException` rather than returning null.
        return ApplicationTestingType.valueOf(type);
    }

    /**
     * Maps nine method types one-to-one; the design, regression and PSR suite kinds have no method
     * type here, so they can only come from the string overload.
     */
    public static ApplicationTestingType getType(SystemLibraryMethod.MethodType type) {
        switch (type) {
            case APP_TEST: {
                return SUITE;
            }
            case APP_TEST_NIGHTLY: {
                return SUITE_NIGHTLY;
            }
            case APP_TEST_BATCH_OPTIONS: {
                return SUITE_BATCH_WITH_OPTIONS;
            }
            case APP_TEST_OPTIONS: {
                return SUITE_WITH_OPTIONS;
            }
            case APP_TEST_ACTION: {
                return ACTION;
            }
            case APP_TEST_ACTION_OPTIONS: {
                return ACTION_WITH_OPTIONS;
            }
            case APP_TEST_IMPORT_RECORDING: {
                return APP_TEST_IMPORT_RECORDING;
            }
            case APP_TEST_BATCH_COMPARISON: {
                return BATCH_COMPARISON;
            }
            case APP_TEST_ACTION_DATA_TRANSFER: {
                return ACTION_DATA_TRANSFER;
            }
        }
        // Reached for any method type not listed above; callers must handle null.
        return null;
    }

    public boolean isTestSuite() {
        // True for every constant whose name starts with `SUITE`; false for action, import,
        // comparison and data-transfer kinds.
        return this == SUITE || this == SUITE_WITH_OPTIONS || this == SUITE_NIGHTLY || this == SUITE_BATCH_WITH_OPTIONS || this == SUITE_TEST_DESIGN || this == SUITE_TEST_DESIGN_REGRESSION || this == SUITE_TEST_ALL_PSR || this == SUITE_TEST_PSR;
    }

    public boolean isNightly() {
        return this == SUITE_NIGHTLY;
    }

    public boolean isBatchWithOptions() {
        return this == SUITE_BATCH_WITH_OPTIONS;
    }

    public boolean isBatchComparison() {
        return this == BATCH_COMPARISON;
    }

    public boolean isTestDesign() {
        // `SUITE_TEST_DESIGN_REGRESSION` is not matched here.
        return this == SUITE_TEST_DESIGN;
    }

    public boolean isTestPSR() {
        return this == SUITE_TEST_PSR || this == SUITE_TEST_ALL_PSR;
    }
}
