/*
 * Reruns the failed tests of an earlier batch run. The record for the input's
 * NWATTestBatchRunNumber is fetched through ActiveTestResults, and its nwId and run number go to
 * the batch service with the SUITE_BATCH_WITH_OPTIONS type and the chosen lifecycle. The block
 * then returns an output with no record data.
 */
package net.sysaza.automation.handthrownlogicblocks;

import net.sysaza.automation.ActiveTestResults;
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

public class AutomationTestRerun extends LogicBlockBase
{
	@Override
	@NonNull
	public LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException
	{
		Document inDoc = logicBlockInput.getInputRecordData();
		NwContext nwCtx = getNwContext();

		ActiveTestResults activeTestResults = new ActiveTestResults(nwCtx);
		Document testInJob = activeTestResults.fetchRecordFromJobNumber(nwCtx, inDoc.getInteger("NWATTestBatchRunNumber"), null);
		// The record's Lifecycle is used when present; when it is missing or null, the zone's base
		// lifecycle is used instead.
		String lifecycle = inDoc.get("Lifecycle", nwCtx.getZoneData().getBaseLife());

		// TODO : Will we need to do anything with the results?
		AutomationBatchService automationBatchService = AutomationBatchService.getService();
		 // The run number passed on is read from the fetched record, not from the input.
		 automationBatchService.rerunFailedTests(nwCtx, testInJob.getString("nwId"),
				testInJob.getInteger("NWATTestBatchRunNumber"), ApplicationTestingType.SUITE_BATCH_WITH_OPTIONS.toString(), lifecycle);

		return new LogicBlockOutputDefault.Builder().build();
	}
}
