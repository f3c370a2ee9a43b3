/*
 * Queues the whole input record with the automation batch service as a SUITE_TEST_DESIGN batch
 * test run and returns an empty output. This follows the same flow as the regression block, minus
 * the step that adds suite data from shared temp tables.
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

public class SuiteTestDesign extends LogicBlockBase {

	@Override
	public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {

		final Document INDOC = logicBlockInput.getInputRecordData();
		final NwContext nwCtx = this.getNwContext();
		final AutomationBatchService automationService = AutomationBatchService.getService();

		// Only the testing type string differs from the regression block's call; both use the same
		// "Batch Test Run" label.
		automationService.queueAsyncAllAutomation(nwCtx, INDOC,
		ApplicationTestingType.SUITE_TEST_DESIGN.toString(), "Batch Test Run");

		return new LogicBlockOutputDefault.Builder().build();
	}
}
