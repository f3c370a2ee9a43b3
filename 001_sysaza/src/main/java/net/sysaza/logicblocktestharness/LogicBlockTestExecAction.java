/*
 * Exposes logic block test operations as a system library method. execute dispatches on the method
 * type either to set up a sequential group test job or to delete one test's action coverage, while
 * submitTest validates and queues a single test. Both submit paths write the returned job id into
 * the incoming Document under "JobId" and hand back that same Document.
 */
package net.sysaza.logicblocktestharness;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sysaza.automation.NwSysAutomationException;
import net.sysaza.dataaccess.AutomatedTestBatchService;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.logicblocktestharness.actioncoverage.CoverageManager;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * SystemLibraryMethod called to submit a logic block test request
 */
public class LogicBlockTestExecAction implements SystemLibraryMethod {

    public static Document submitTest(NwContext nwCtx, Document inDoc) throws NwException {
        // Validation runs first, so any exception it throws ends the call before a batch job is
        // queued.
        LogicBlockTestHarness.validateTest(nwCtx, inDoc);
        String jobId = AutomatedTestBatchService
                .getService(LogicBlockTestConstants.BATCH_JOB_SERVICE)
                .queueLogicBlockTestBatchJob(nwCtx, inDoc);
        inDoc.put("JobId", jobId);

        return inDoc;
    }

    public static Document submitGroupTest(NwContext nwCtx, Document inDoc) throws NwException {
        String nateId = nwCtx.getNateId();
        String jobId;
        try {
            // Switches the context to the live id only while the group job is set up; the finally
            // block restores the caller's id even if initialisation throws.
            nwCtx.setNateId(NateRecordType.LIVE_NATE_ID);

            jobId = AutomatedTestBatchService
                .getService(LogicBlockTestConstants.BATCH_JOB_SERVICE)
                .initializeLogicBlockTestSequentialGroupBatchJob(nwCtx, inDoc);
        } finally {
            nwCtx.setNateId(nateId);
        }
        inDoc.put("JobId", jobId);

        return inDoc;
    }

    public static Document deleteActionCoverageByTestName(NwContext nwCtx, Document inDoc) throws NwException {
        CoverageManager.deleteCoverageDataForTest(nwCtx, inDoc.getString(LogicBlockTestConstants.TEST_NAME));
        return inDoc;
    }

    @Override
    public Collection<SystemLibraryMethod.MethodType> getTypes() {
        // Lists only the two types that execute dispatches on, so submitTest is not reachable
        // through execute.
        List<SystemLibraryMethod.MethodType> types = new ArrayList<>(1);
        types.add(SystemLibraryMethod.MethodType.LOGIC_BLOCK_TEST_GROUP_SUBMIT);
        types.add(SystemLibraryMethod.MethodType.LOGIC_BLOCK_TEST_DELETE_ACTION_COVERAGE_BY_TEST_NAME);
        return types;
    }

    @Override
    public Document execute(SystemLibraryMethod.MethodType methodType, NwContext nwCtx, Document inDoc)
        throws NwException {
        // Any other method type raises INVALID_TEST_TYPE carrying the type's name. The helpers
        // modify inDoc in place, so returning it passes their results, such as the JobId, back to
        // the caller.
        if (methodType == SystemLibraryMethod.MethodType.LOGIC_BLOCK_TEST_GROUP_SUBMIT) {
            submitGroupTest(nwCtx, inDoc);
        } else if (methodType == SystemLibraryMethod.MethodType.LOGIC_BLOCK_TEST_DELETE_ACTION_COVERAGE_BY_TEST_NAME) {
            deleteActionCoverageByTestName(nwCtx, inDoc);
        } else {
            throw new NwSysAutomationException(NwSysAutomationException.ErrorCode.INVALID_TEST_TYPE,
                    methodType.toString());
        }

        return inDoc;
    }
}
