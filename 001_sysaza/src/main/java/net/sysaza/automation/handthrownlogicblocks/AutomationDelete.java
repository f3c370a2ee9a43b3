/*
 * Finds the ServerTestSuite record whose ServerTestSuite field equals the input's
 * NWATTenantConfiguration. It follows the MigrationUtilityName in that record's first
 * ServerTestMigration entry to the MigrationUtility record with that nwId. Nothing is deleted
 * unless both records are found, and when no suite matches the block finishes without error.
 */
package net.sysaza.automation.handthrownlogicblocks;

import java.util.List;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Deletes the server test suite of the given tenant configuration together with its migration utility.
 */
public class AutomationDelete extends LogicBlockBase
{
	@Override
	@NonNull
	public LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException
	{
		Document inDoc = logicBlockInput.getInputRecordData();
		NwContext nwCtx = getNwContext();

		FetchSpecification.Builder specBuilder = new FetchSpecification.Builder();
		specBuilder.setTable("ServerTestSuite");
		specBuilder.setFilterCriteria(new Document("ServerTestSuite", inDoc.getString("NWATTenantConfiguration")));

		var fetchOp = NateService.getService().createFetchOperation(nwCtx, specBuilder.build());

		try (var resultSet = fetchOp.execute())
		{
			// Only the first matching suite is handled; any further matches are left in place.
			if(resultSet.hasNext())
			{
				NateRecord serverTestSuite = resultSet.next();
				Document serverTestSuiteDocument = serverTestSuite.getDataDocument();
				List<Document> serverTestMigration = serverTestSuiteDocument.getList("ServerTestMigration", Document.class);
				// Only the first migration entry is followed; AutomationEnvironmentCreate writes
				// exactly one, and any other entries are ignored.
				String migrationScriptNwid =  serverTestMigration.get(0).getString("MigrationUtilityName");
				FetchSpecification.Builder specBuilderInner = new FetchSpecification.Builder();
				specBuilderInner.setTable("MigrationUtility");
				specBuilderInner.setFilterCriteria(new Document("nwId", migrationScriptNwid));

				var fetchOpInner = NateService.getService().createFetchOperation(nwCtx, specBuilderInner.build());
				try (var resultSetInner = fetchOpInner.execute())
				{
					if (resultSetInner.hasNext())
					{
						NateRecord migrationUtility = resultSetInner.next();
						// Both deletes run only after the utility has been found, and the suite is
						// deleted before the utility.
						NateService.getService().createDeleteOperation(nwCtx, serverTestSuite).execute();
						NateService.getService().createDeleteOperation(nwCtx, migrationUtility).execute();
					}
				}
			}
		}

		// The input record is echoed as output whether or not anything was deleted.
		return new LogicBlockOutputDefault.Builder()
				.setOutputRecordData(inDoc)
				.build();
	}
}
