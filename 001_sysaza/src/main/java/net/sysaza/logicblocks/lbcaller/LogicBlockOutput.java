package net.sysaza.logicblocks.lbcaller;

import java.util.List;

import net.sysaza.utilities.exceptions.FormattedErrorMessage;

import org.bson.Document;

/**
 * What a logic block returns: its output record, its messages and UI hints, and whether it ran
 * without errors.
 */
public interface LogicBlockOutput {

    boolean isSuccess();

    List<FormattedErrorMessage> getErrorMessages();

    Document getOutputRecordData();

    List<Document> getUiHints();
}
