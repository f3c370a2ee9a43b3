package net.sysaza.reporting.executions;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.sysaza.logicblocks.lbcaller.LogicBlockInputDefault;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockService;
import net.sysaza.logicblocks.lbcaller.LogicBlockServiceOptions;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.exceptions.NwReportingException;
import net.sysaza.reporting.exceptions.ReportingErrorCode;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Runs the logic block that prepares a report's data, before the report runs: a report whose
 * parameters name a logic block under ReportDataLogicBlock has it run through LogicBlockService
 * with the parameters as its input record; the fields of its output record become parameters.
 */
final class ReportDataLogicBlockHandler {

    static final String LOGIC_BLOCK_PARAMETER = "ReportDataLogicBlock";

    private ReportDataLogicBlockHandler() {
    }

    /**
     * The execution with the logic block's output among its parameters (saved); the execution
     * unchanged when its parameters name no logic block or the job is stopping.
     */
    static ReportExecution processReportDataLogicBlock(NwContext nwCtx, ReportExecution reportExecution, BooleanSupplier stop,
                                                       Consumer<String> progress) throws NwException {
        Object name = reportExecution.getReportParametersDoc().get(LOGIC_BLOCK_PARAMETER);
        if (!(name instanceof String) || stop.getAsBoolean()) {
            return reportExecution;
        }
        progress.accept("Running logic block " + name);
        LogicBlockOutput output = LogicBlockService.getService().execute(nwCtx,
            new LogicBlockInputDefault.Builder().setInputRecordData(new Document(reportExecution.getReportParametersDoc())).build(),
            new LogicBlockServiceOptions.Builder().setLogicBlockName((String) name).build());
        if (!output.isSuccess()) {
            throw new NwReportingException(ReportingErrorCode.ERROR_DURING_EXECUTION);
        }
        Document parameters = new Document(reportExecution.getReportParametersDoc());
        if (output.getOutputRecordData() != null) {
            parameters.putAll(output.getOutputRecordData());
        }
        return reportExecution.updateStatus(new ReportExecution.ReportExecutionBuilder().setPatchMode(true)
                                                                                       .setReportParameters(parameters)
                                                                                       .build(), nwCtx);
    }
}
