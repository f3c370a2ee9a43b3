package net.sysaza.logicblocks.lbcaller;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwRuntimeException;

/**
 * Runs Java logic blocks by name: those registered under a name, and any LogicBlockBase class on
 * the class path named by its fully qualified name.
 */
public class LogicBlockService {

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
     */
    public LogicBlockOutput execute(NwContext nwCtx, LogicBlockInput input, LogicBlockServiceOptions options) throws NwException {
        if (options == null) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.NO_OPTIONS);
        }
        try {
            LogicBlockBase logicBlock = new LogicBlockBase.LogicBlockBuilder(findLogicBlock(options.getLbName())).setNwContext(nwCtx).build();
            return logicBlock.execute(input);
        } catch (NwException | NwRuntimeException ex) {
            if (options.isThrowErrorsAsException()) {
                throw ex;
            }
            java.util.List<FormattedErrorMessage> messages = ex instanceof NwException ? ((NwException) ex).getMessageList(nwCtx.getLocale())
                : java.util.List.of(new FormattedErrorMessage(((NwRuntimeException) ex).getErrorCode().getErrorType(),
                    ((NwRuntimeException) ex).getErrorCode().getResourceBundleKey(), ex.getMessage(), null));
            messages.forEach(message -> message.setLogicBlockName(options.getLbName()));
            return new LogicBlockOutputDefault.Builder().setOutputRecordData(input.getInputRecordData()).setErrorMessages(messages).build();
        }
    }
}
