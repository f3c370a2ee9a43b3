/*
 * Collects the applications referenced by nightly test suites and queues one batch generation job
 * for them. It fetches each NWATTestSuiteHeader with NWATTNightlyRun set to true, walks each
 * suite's details to its flow headers, and walks each flow's details to its test actions. For each
 * action that names an application, it records that application's nwId against the suite in
 * nwIdMap through AutomationUtils. The map's keys, with null removed, go to the generation service
 * under a base tenant, base lifecycle context.
 */
package net.sysaza.automation.handthrownlogicblocks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sysaza.automation.AutomationUtils;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.dataaccess.nate.FetchOperation;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.generationhandler.GenerationBatchService;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class AutomationPreGeneration extends LogicBlockBase
{

	@Override
	@NonNull
	public LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException
	{
		// Get current context
		NwContext nwCtx = getNwContext();

		// Get metadata from NWATTestSuiteHeader where NWATTNightlyRun is true.
		String tableName = "NWATTestSuiteHeader";
		// Headers are buffered into this list, so the fetch's result set is closed before the
		// nested per-suite queries start.
		ArrayList<Document> testSuites = new ArrayList<>();
		Map<String, List<String>> nwIdMap = new HashMap<>();
		FetchSpecification.Builder specBuilder = new FetchSpecification.Builder();
		specBuilder.setTable(tableName);
		specBuilder.setFilterCriteria(new Document("NWATTNightlyRun", true));
		FetchOperation fetchOp = NateService.getService().createFetchOperation(nwCtx, specBuilder.build());

		try (var resultSet = fetchOp.execute())
		{
			while (resultSet.hasNext())
			{
				testSuites.add(resultSet.next().getDataDocument());
			}
		}
		AutomationUtils automationUtils = new AutomationUtils(nwCtx);
		for (Document testSuiteHeader : testSuites)
		{
			List<Document> suiteDetails = automationUtils.getTestSuiteDetails(testSuiteHeader);

			// The loop is indexed because getTestFlowHeader takes both a position and the whole
			// detail list.
			for (int i = 0; i < suiteDetails.size(); i++)
			{
				Document testFlowHeader = automationUtils.getTestFlowHeader(i, suiteDetails);
				// A flow the suite names but that does not exist reaches no application.
				if (testFlowHeader == null)
				{
					continue;
				}
				List<Document> flowDetails = automationUtils.getTestFlowDetails(testFlowHeader);

				for (Document testFlowDetail : flowDetails)
				{
					Document queryParams = new Document("NWATTestActionNameHD", testFlowDetail.getString("NWATTestActionNameLookup"));

					// A flow detail with no NWATTestActionNameLookup puts null into the filter, so
					// it is skipped rather than queried.
					if (queryParams.get("NWATTestActionNameHD") != null)
					{
							Map<String, NwDataFieldType> fieldTypeMap = Map.of("NWATTestActionNameHD", NwDataFieldType.TEXT);
							Document testAction = automationUtils.singleTableQuery(queryParams, fieldTypeMap);

							// Actions that are not found, or that are found without an
							// ApplicationName, add nothing to the map.
							if (testAction != null && testAction.get("ApplicationName") != null)
							{
								String appId = automationUtils.findApplicationNwId(testAction.get("ApplicationName").toString());

								//  A map with the NwIds of applications generated with the corresponding test suite
								automationUtils.addId(appId, testSuiteHeader, nwIdMap);
								automationUtils.processTestAction(testAction, testSuiteHeader, nwIdMap);
							}
					}
				}

			}
		}

		Collection<String> nwIds =  nwIdMap.keySet();
		// remove the extra null
		nwIds.removeAll(Collections.singleton(null));
		// Call the API to generate application map of Ids
		GenerationBatchService generationBatchService = GenerationBatchService.getService();


		// The generation job runs as the current user, but in the base tenant and the zone's base
		// lifecycle. This context is closed once the job is queued.
		try (NwContext baseCtx = new NwUserContextBuilder(nwCtx.getUser()).
				setTenant(nwCtx.getBaseTenant()).
				setZone(nwCtx.getZone()).
				setLifecycle(nwCtx.getZoneData().getBaseLife()).
				build())
		{
			// Queue up the generation for the collected application Ids
			generationBatchService.queueApplicationGenerationAllBatchJob(baseCtx, nwCtx.getZoneData().getBaseLife(), null, false, null, nwIds);
		}

		return new LogicBlockOutputDefault.Builder().build();
	}
}
