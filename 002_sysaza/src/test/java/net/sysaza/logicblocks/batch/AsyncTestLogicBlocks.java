/*
 * Three small blocks that the async job test runs by class name: one echoes its input with a
 * non-error message, one throws, and one stores its input as a record.
 */
package net.sysaza.logicblocks.batch;

import java.util.List;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * A person's own logic blocks, named to the async job by their class names.
 */
final class AsyncTestLogicBlocks {

    /**
     * The table Inserts writes to and the async test reads back by Marker.
     */
    static final String TABLE = "AsyncLbTestRecords";

    private AsyncTestLogicBlocks() {
    }

    public static class Warns extends LogicBlockBase {
        @Override
        public LogicBlockOutput execute(LogicBlockInput input) {
            // The message is marked with setError(false), so it reaches the job as a warning
            // rather than an error; the input record is returned unchanged.
            return new LogicBlockOutputDefault.Builder().setOutputRecordData(input.getInputRecordData())
                .setErrorMessages(List.of(new FormattedErrorMessage("Warn", null, "check the quantity", new Document("Line", 3)).setError(false))).build();
        }
    }

    public static class Throws extends LogicBlockBase {
        @Override
        public LogicBlockOutput execute(LogicBlockInput input) {
            // The job test expects this exact text as the first error's Message.
            throw new IllegalStateException("the block broke");
        }
    }

    public static class Inserts extends LogicBlockBase {
        @Override
        public LogicBlockOutput execute(LogicBlockInput input) throws NwException {
            // Inserts the input record into TABLE under this block's context; whether the row
            // survives depends on the job's draft mode.
            NateRecord stored = NateService.getService().createInsertOperation(getNwContext(),
                new NateRecord.Builder().table(TABLE).dataDocument(input.getInputRecordData()).build()).execute();
            return new LogicBlockOutputDefault.Builder().setOutputRecordData(stored.getDataDocument()).build();
        }
    }
}
