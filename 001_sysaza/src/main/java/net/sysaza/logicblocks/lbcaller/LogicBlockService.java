package net.sysaza.logicblocks.lbcaller;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocktestharness.LogicBlockTestRuntimeHelpers;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.bson.Document;

/**
 * Runs Java logic blocks by name: those registered under a name, and any LogicBlockBase class on
 * the class path named by its fully qualified name.
 */
public class LogicBlockService {

    /**
     * The context property the logic block test harness sets to the id of the test run.
     */
    public static final String TEST_RUN_ID = "logicBlockTestRunId";
    private static final String CALLED_OUTPUTS = "_net.sysaza.logicblocks.lbcaller.calledOutputs";

    private static final LogicBlockService SERVICE = new LogicBlockService();

    private final Map<String, Class<? extends LogicBlockBase>> logicBlocks = new ConcurrentHashMap<>();

    protected LogicBlockService() {
    }

    public static LogicBlockService getService() {
        return SERVICE;
    }

    public void register(String name, Class<? extends LogicBlockBase> logicBlockClass) {
        logicBlocks.put(name, logicBlockClass);
    }

    /**
     * The class of the named logic block; throws LOGIC_BLOCK_NOT_FOUND when there is none.
     */
    public Class<? extends LogicBlockBase> findLogicBlock(String name) {
        Class<? extends LogicBlockBase> logicBlockClass = name == null ? null : logicBlocks.get(name);
        if (logicBlockClass == null && name != null) {
            try {
                Class<?> named = Class.forName(name);
                if (LogicBlockBase.class.isAssignableFrom(named)) {
                    logicBlockClass = named.asSubclass(LogicBlockBase.class);
                }
            } catch (ClassNotFoundException ex) {
                // not on the class path
            }
        }
        if (logicBlockClass == null) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.LOGIC_BLOCK_NOT_FOUND, name);
        }
        return logicBlockClass;
    }

    /**
     * Runs the logic block the options name on the input. A failure comes back as an output that
     * is not a success, holding its messages, unless the options ask for errors as exceptions.
     * <p>
     * While the context holds a test run id (TEST_RUN_ID, set by the logic block test harness),
     * each block run is marked for the run's action coverage (a Java logic block is one action:
     * its execute), and a called block that fails marks the run's logic block call failed. A test
     * harness call returns a LogicBlockTestHarnessLogicBlockOutput whose primary driver list holds
     * the output records of the blocks called during it.
     * </p>
     */
    @SuppressWarnings("unchecked")
    public LogicBlockOutput execute(NwContext nwCtx, LogicBlockInput input, LogicBlockServiceOptions options) throws NwException {
        if (options == null) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.NO_OPTIONS);
        }
        String runId = nwCtx.getProperty(String.class, TEST_RUN_ID);
        List<Document> calledOutputs = null;
        Object outerOutputs = nwCtx.getProperty(List.class, CALLED_OUTPUTS);
        if (options.isTestHarness()) {
            calledOutputs = new ArrayList<>();
            nwCtx.setProperty(CALLED_OUTPUTS, calledOutputs);
        }
        LogicBlockOutput output;
        try {
            LogicBlockBase logicBlock = new LogicBlockBase.LogicBlockBuilder(findLogicBlock(options.getLbName())).setNwContext(nwCtx).build();
            if (runId != null) {
                LogicBlockTestRuntimeHelpers.markActionForCoverage(runId, options.getLbName(), metadataLifecycle(nwCtx, options.getLbName()), 1);
            }
            output = logicBlock.execute(input);
        } catch (NwException | NwRuntimeException ex) {
            if (runId != null && !options.isTestHarness()) {
                LogicBlockTestRuntimeHelpers.setLogicBlockCallFailed(runId);
            }
            if (options.isThrowErrorsAsException()) {
                throw ex;
            }
            List<FormattedErrorMessage> messages = ex instanceof NwException ? ((NwException) ex).getMessageList(nwCtx.getLocale())
                : List.of(new FormattedErrorMessage(((NwRuntimeException) ex).getErrorCode().getErrorType(),
                    ((NwRuntimeException) ex).getErrorCode().getResourceBundleKey(), ex.getMessage(), null));
            messages.forEach(message -> message.setLogicBlockName(options.getLbName()));
            output = new LogicBlockOutputDefault.Builder().setOutputRecordData(input.getInputRecordData()).setErrorMessages(messages).build();
            return options.isTestHarness() ? new LogicBlockTestHarnessLogicBlockOutput(output, calledOutputs) : output;
        } finally {
            if (options.isTestHarness()) {
                nwCtx.setProperty(CALLED_OUTPUTS, outerOutputs);
            }
        }
        if (options.isTestHarness()) {
            return new LogicBlockTestHarnessLogicBlockOutput(output, calledOutputs);
        }
        if (runId != null && !output.isSuccess()) {
            LogicBlockTestRuntimeHelpers.setLogicBlockCallFailed(runId);
        }
        if (outerOutputs instanceof List && output.getOutputRecordData() != null) {
            ((List<Document>) outerOutputs).add(output.getOutputRecordData());
        }
        return output;
    }

    /**
     * The lifecycle of the logic block's LogicBlocks record, else the context's.
     */
    private static String metadataLifecycle(NwContext nwCtx, String name) throws NwException {
        try (MetadataQuery query = new MetadataQuery()) {
            query.loadSingleData(nwCtx, nwCtx.getLifecycle(), "LogicBlocks", "LogicBlock", name, BdmType.TENANTCORE,
                Map.of("LogicBlock", NwDataFieldType.TEXT));
            String lifecycle = query.hasNext() ? query.getNextDocument().getString("Lifecycle") : null;
            return lifecycle != null ? lifecycle : nwCtx.getLifecycle();
        }
    }
}
