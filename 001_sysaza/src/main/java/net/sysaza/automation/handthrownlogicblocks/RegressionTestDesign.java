/*
 * Starts a regression test design run. It copies the shared temporary table
 * NWATRegressionTestSuitesTemp into the input record as NWATTestSuiteData, then queues the record
 * with the automation batch service as a SUITE_TEST_DESIGN_REGRESSION batch test run. The output
 * carries no record data.
 */
package net.sysaza.automation.handthrownlogicblocks;

import java.util.List;
import java.util.Map;

import net.sysaza.automation.ApplicationTestingType;
import net.sysaza.dataaccess.AutomationBatchService;
import net.sysaza.dataaccess.logicblocks.LogicBlockTempDocumentList;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class RegressionTestDesign extends LogicBlockBase {

	@Override
	public @NonNull LogicBlockOutput execute(final LogicBlockInput logicBlockInput) throws NwException {

		final Document INDOC = logicBlockInput.getInputRecordData();
		final NwContext nwCtx = this.getNwContext();
		final NwContext.NwLBContext lbContext = nwCtx.getLBContext();
		// Shared temp tables live in the logic block context, so NWATRegressionTestSuitesTemp must
		// already exist when this block runs. The lookup result is dereferenced directly.
		final Map<String,LogicBlockTempDocumentList> testSuitesForRegressions = lbContext.getSharedTempTables();
		final List<Document> regressionSuiteList = testSuitesForRegressions.get("NWATRegressionTestSuitesTemp").getTempDocumentList();

		// The suites are stored before queueing so that the batch job receives them along with the
		// rest of the input.
		INDOC.put("NWATTestSuiteData", regressionSuiteList);
		
		final AutomationBatchService automationService = AutomationBatchService.getService();

		automationService.queueAsyncAllAutomation(nwCtx, INDOC, 
			ApplicationTestingType.SUITE_TEST_DESIGN_REGRESSION.toString(), "Batch Test Run");

		return new LogicBlockOutputDefault.Builder().build();		
	}	
}
