package net.sysaza.batch;

/**
 * The kinds of step a parallel job runs; each is made by the step factory registered for it.
 */
public enum BatchStepType {
    APPTEST_PARALLEL,
    PSR_APPTEST_PARALLEL,
    CUBE_LOAD,
    DATA_GEN,
    EXECUTE_REPORT,
    GENERATION,
    LOGIC_BLOCK_TEST_PARALLEL,
    TEST_PARALLEL
}
