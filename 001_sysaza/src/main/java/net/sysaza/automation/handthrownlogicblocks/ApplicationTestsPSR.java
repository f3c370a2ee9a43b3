/*
 * Queues an asynchronous automation job for the input record under the SUITE_TEST_PSR testing type
 * with the label "Test suite PSR". It returns an output with no record data as soon as the job is
 * queued.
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

public class ApplicationTestsPSR extends LogicBlockBase
{
	@Override
	@NonNull
	public LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException
	{
		Document inDoc = logicBlockInput.getInputRecordData();
		NwContext nwCtx = getNwContext();

		AutomationBatchService automationService = AutomationBatchService.getService();
		// Unlike ApplicationTestsAllPSR, this uses the general queueAsyncAutomation call, which
		// takes a label but no test run or stack instance names.
		automationService.queueAsyncAutomation(
				nwCtx,
				inDoc,
				ApplicationTestingType.SUITE_TEST_PSR.toString(),
				"Test suite PSR");

		return new LogicBlockOutputDefault.Builder().build();
	}


}
