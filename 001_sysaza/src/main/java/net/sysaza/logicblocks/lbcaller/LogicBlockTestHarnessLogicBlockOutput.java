package net.sysaza.logicblocks.lbcaller;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

/**
 * The output of a logic block run by the test harness: the test logic block's own output, plus the
 * output records of the logic blocks it called (the primary driver documents of the run).
 */
public class LogicBlockTestHarnessLogicBlockOutput extends LogicBlockOutputDefault {

    private final List<Document> primaryDriver;

    LogicBlockTestHarnessLogicBlockOutput(LogicBlockOutput output, List<Document> primaryDriver) {
        this.outputRecordData = output.getOutputRecordData();
        this.errorMessages = new ArrayList<>(output.getErrorMessages());
        this.uiHints = new ArrayList<>(output.getUiHints());
        this.primaryDriver = primaryDriver;
    }

    public List<Document> getNWATLBRunResultPrimaryDriver() {
        return primaryDriver;
    }
}
