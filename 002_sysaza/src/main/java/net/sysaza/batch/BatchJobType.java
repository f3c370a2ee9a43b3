package net.sysaza.batch;

/**
 * The kinds of batch job; each is run by the job factory registered for it.
 */
public enum BatchJobType {
    V2_APPGEN,
    V2_LBGEN,
    V2_GENALLAPP,
    V2_GENALLLB,
    V2_APPTEST,
    V2_APPTESTACTION,
    V2_APPTESTALL,
    V2_APPTEST_COMPARE,
    V2_APPTEST_PSR,
    V2_APPTEST_ALL_PSR,
    V2_ASYNC_LB,
    V2_CUBE_LOAD,
    V2_CUBE_REBUILD,
    V2_CUBE_DATA_DELETION,
    V2_DATA_EXPORT,
    V2_DATA_IMPORT,
    V2_DATA_GEN,
    V2_EXECUTE_REPORT,
    V2_EXECUTE_COMPOSABLE_REPORT,
    V2_GENPDF,
    V2_LB_DEBUGGER,
    V2_LOGIC_BLOCK_TEST,
    V2_LOGIC_BLOCK_TEST_PARALLEL,
    V2_LOGIC_BLOCK_TEST_SEQUENTIAL_GROUP,
    V2_MERGE,
    V2_METADATA_INDEX,
    V2_MIGRATION,
    V2_REPORT_TEST,
    V2_TEMPLATE_INSTANTIATION,
    V2_TEST_SERIAL,
    V2_TEST_PARALLEL,
    V2_TRAIN_MODEL;

    /**
     * How much of the runtime's capacity a job of this type takes unless its parameters say
     * otherwise.
     */
    public int getDefaultWeight() {
        return 1;
    }
}
