/*
 * Queues an asynchronous PSR automation job for the input record under the SUITE_TEST_ALL_PSR
 * testing type. The test run and stack instance names come from the record's PSRTRName and
 * PSRTDName fields. The block only queues the work and then returns an output that carries no
 * record data.
 */
package net.sysaza.automation.handthrownlogicblocks;

import net.sysaza.automation.ApplicationTestingType;
import net.sysaza.dataaccess.AutomationBatchService;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class ApplicationTestsAllPSR extends LogicBlockBase
{
	@Override
	@NonNull
	public LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException
	{
		Document inDoc = logicBlockInput.getInputRecordData();
		NwContext nwCtx = getNwContext();

		AutomationBatchService automationService = AutomationBatchService.getService();
		// The PSR job runs each suite of PSRTDTestSuites on the stack instance PSRTDName and
		// collects the results in the test run PSRTRName.
		automationService.queueAsyncPSRAutomation(
				nwCtx,
				inDoc,
				ApplicationTestingType.SUITE_TEST_ALL_PSR.toString(),
				null, false, inDoc.getString("PSRTRName"), inDoc.getString("PSRTDName"));

		// The output is built as soon as the job is queued, so returning here does not mean any
		// suite has run, and the input record is not attached.
		return new LogicBlockOutputDefault.Builder().build();
	}


}
