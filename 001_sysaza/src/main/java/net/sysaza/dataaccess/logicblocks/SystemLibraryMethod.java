/*
 * Contract for platform methods that logic blocks reach by MethodType. An implementation names the
 * types it serves and runs one of them on a context and an input document, returning an output
 * document. The type is passed to execute, so one implementation can branch across several types.
 */
package net.sysaza.dataaccess.logicblocks;

import java.util.Collection;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * A platform method logic blocks call by type; each implementation serves its types.
 */
public interface SystemLibraryMethod {

    /**
     * The methods of the system library.
     */
    enum MethodType {
        APPGEN,
        APPGENALL,
        AOTGEN,
        AOTGENALL,
        BLOCKGEN,
        LBGENALL,
        DEVGEN,
        DEVGENALL,
        GENLIFE,
        APP_TEST,
        APP_TEST_OPTIONS,
        APP_TEST_ACTION,
        APP_TEST_ACTION_OPTIONS,
        APP_TEST_ACTION_DATA_TRANSFER,
        APP_TEST_BATCH_OPTIONS,
        APP_TEST_BATCH_COMPARISON,
        APP_TEST_IMPORT_RECORDING,
        APP_TEST_NIGHTLY,
        CACHE_CUBES,
        LOGIC_BLOCK_TEST_GROUP_SUBMIT,
        LOGIC_BLOCK_TEST_DELETE_ACTION_COVERAGE_BY_TEST_NAME,
        REPORT_TEST,
        SUBMIT_TEST_BATCH_JOB
    }

    /**
     * SystemLibraryRegistry.register maps each type listed here to this method, and a later
     * registration of the same type replaces the earlier one.
     */
    Collection<MethodType> getTypes();

    Document execute(MethodType type, NwContext nwCtx, Document inDoc) throws NwException;
}
