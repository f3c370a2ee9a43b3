/*
 * A primary block that returns its input with Total = Qty * Price appended; with Qty 3 and Price 4
 * that is 12.
 */
package net.sysaza.logicblocktestharness;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;

import org.bson.Document;

/**
 * A person's primary logic block: Total = Qty * Price.
 */
public class TotalLb extends LogicBlockBase {
    @Override
    public LogicBlockOutput execute(LogicBlockInput input) {
        Document in = input.getInputRecordData();
        // The output is a new Document built from the input; a missing Qty or Price unboxes null
        // and throws NullPointerException.
        return new LogicBlockOutputDefault.Builder()
            .setOutputRecordData(new Document(in).append("Total", in.getInteger("Qty") * in.getInteger("Price"))).build();
    }
}
