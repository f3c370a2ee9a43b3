package net.sysaza.logicblocks.lbcaller;

import org.bson.Document;

/**
 * What a logic block is given: its input record and that record's schema and version.
 */
public interface LogicBlockInput {

    Document getInputRecordData();

    String getInputRecordSchemaName();

    String getInputRecordVersion();
}
