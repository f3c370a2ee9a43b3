/*
 * Runs header validation on the incoming record as a logic block step. Any missing required field
 * aborts with TestActionValidator's exception; otherwise the block returns an output with no
 * record data.
 */
package net.sysaza.automation.TestActionValidations;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class TestActionValidation extends LogicBlockBase
{
	@Override
	@NonNull
	public LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException
	{
		Document inDoc = logicBlockInput.getInputRecordData();

		TestActionValidator validator = new TestActionValidator(inDoc);
		// This throws on the first missing header field, so the empty output below is built only
		// when every required field is present.
		validator.validateTestAction();

		return new LogicBlockOutputDefault.Builder().build();

	}


}
