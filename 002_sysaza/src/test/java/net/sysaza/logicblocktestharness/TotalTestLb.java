/*
 * A test block for the harness: it runs TotalLb through the block service on a fixed record,
 * compares the Total with expected(), and records the comparison as assertion action 1 of the run
 * named in its input. Failing overrides only expected(), so both share one path.
 */
package net.sysaza.logicblocktestharness;

import java.util.List;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockInputDefault;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.logicblocks.lbcaller.LogicBlockService;
import net.sysaza.logicblocks.lbcaller.LogicBlockServiceOptions;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * A person's test logic block: calls TotalLb on Qty 3, Price 4 and asserts (action 1) that the
 * Total equals the expected value, 12; the failing subclass expects 13.
 */
public class TotalTestLb extends LogicBlockBase {

    /**
     * The value the Total is checked against; subclasses change the test only through this.
     */
    protected int expected() {
        return 12;
    }

    @Override
    public LogicBlockOutput execute(LogicBlockInput input) throws NwException {
        // The harness passes the run id in the input record; assertAction files the result under
        // it.
        String runId = input.getInputRecordData().getString("NWATLBRunId");
        // TotalLb is named by class name and always gets Qty 3 and Price 4, so Total is 12.
        LogicBlockOutput out = LogicBlockService.getService().execute(getNwContext(),
            new LogicBlockInputDefault.Builder().setInputRecordData(new Document("Qty", 3).append("Price", 4)).build(),
            new LogicBlockServiceOptions.Builder().setLogicBlockName(TotalLb.class.getName()).build());
        int total = out.getOutputRecordData().getInteger("Total");
        boolean holds = total == expected();
        // The harness turns this expression into failure detail, such as "Expected 13 to equal
        // 12." from the two rawValues.
        Document expression = new Document("index", "1").append("conditionalExpressionValue", holds)
            .append("conditionalOperator", "eq")
            .append("inputData", new Document("dataType", "number").append("value", "Expected").append("rawValue", expected()))
            .append("outputData", new Document("dataType", "number").append("value", "Total").append("rawValue", total));
        LogicBlockTestRuntimeHelpers.assertAction(getNwContext(), runId, holds, 1, List.of(expression), "eq");
        // TotalLb's output is returned whether the assertion held or not; the verdict travels only
        // through assertAction.
        return new LogicBlockOutputDefault.Builder().setOutputRecordData(out.getOutputRecordData()).build();
    }

    /**
     * The same test with a wrong expectation.
     */
    public static class Failing extends TotalTestLb {
        @Override
        protected int expected() {
            // 13 never equals 3 * 4, so every run of this block fails its assertion.
            return 13;
        }
    }
}
