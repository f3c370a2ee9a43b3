/*
 * Creates an automation environment for the tenant configuration named in NWATTenantConfiguration.
 * It first queries for a ServerTestSuite with that name and fails if one exists. It then inserts a
 * MigrationUtility record built from the input, followed by a ServerTestSuite record that points
 * at it. The migration record must be inserted first because the suite stores the nwId that this
 * insert returns. The input record is passed through as output.
 */
package net.sysaza.automation.handthrownlogicblocks;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.automation.AutomationNateUtils;
import net.sysaza.automation.NwSysAutomationException;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.LookupProcessor;
import net.sysaza.dataaccess.exceptions.NwSysDataAccessException;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.dataaccess.nate.InsertOperation;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.metadata.listlookups.NwFamily;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Validation logic that creates the migration record and server test suite records if not exist.
 */
public class AutomationEnvironmentCreate extends LogicBlockBase
{
	@Override
	@NonNull
	public LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException
	{
		Document inDoc = logicBlockInput.getInputRecordData();
		NwContext nwCtx = getNwContext();

		String serverTestConfig = inDoc.getString("NWATTenantConfiguration");
		Document result = null;

		// The connection is opened only for the existence check and is closed before any insert
		// runs.
		try (var connection = NwDbConnection.getUncachedConnection(nwCtx, BdmType.CLOUDADMIN))
		{
			// Paging limits the query to one row, since only existence matters.
			try (var resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, Map.entry("ServerTestSuite", BdmType.CLOUDTENANTADMIN))
					.setFilterCriteria(new Document("ServerTestSuite", serverTestConfig))
					.setFieldTypeMap(Map.of("ServerTestSuite", NwDataFieldType.TEXT))
					.setPaging(Paging.LIMIT_ONE_OFFSET_ZERO).build().execute(connection))
			{
				if (resultSet.hasNext())
				{
					result = resultSet.next();
				}
			}
		}
		catch (NwException ex)
		{
			// Any NwException from opening the connection or running the query is rewrapped as a
			// table-query error naming ServerTestSuite.
			throw new NwSysDataAccessException(ex, true, NwSysDataAccessException.ErrorCode.ERROR_QUERYING_FROM_TABLE,
					new String[]{"ServerTestSuite"});
		}
		if (result != null)
		{
			NwServerLogger.startup("Error: there is no data matching the query: " +
					"queryField: ServerTestSuite queryValue: " + serverTestConfig);
			// A duplicate configuration name stops creation here, before anything is inserted.
			throw new NwSysAutomationException(NwSysAutomationException.ErrorCode.ENVIRONMENT_ALREADY_EXISTS, serverTestConfig);
		}

		// Create the migration record
		Document migDoc = createMigrationScript(nwCtx, inDoc);

		NateService nate = NateService.getService();
		NateRecord nateRecord = AutomationNateUtils.createNateRecord("MigrationUtility", migDoc);
		InsertOperation insert = nate.createInsertOperation(nwCtx, nateRecord);
		// The returned record is kept because its nwId links the suite to this migration.
		nateRecord = insert.execute();

		// Create the Server Test Suite record
		Document serverTestSuite = new Document();
		serverTestSuite.put("ServerTestSuite", serverTestConfig);
		serverTestSuite.put("ServerTestBaseZone", inDoc.getString("NWATBaseZone"));
		serverTestSuite.put("TestBaseTenant", inDoc.getString("NWATSeedZoneTenant"));

		Date date = new Date();
		// TestVersion is the current time in epoch milliseconds stored as text, so each creation
		// gets a fresh value.
		serverTestSuite.put("TestVersion", String.valueOf(date.getTime()));
		serverTestSuite.put("TestBaseUser", inDoc.getString("NWATBaseUser"));
		ArrayList<Document> serverTestMigration = new ArrayList<>();
		// The suite's single migration entry references the utility by nwId, with ReplaceZones
		// off. AutomationDelete reads this first entry to find the utility.
		serverTestMigration.add(new Document("MigrationUtilityName", nateRecord.getNwId()).append("ReplaceZones", false));
		serverTestSuite.put("ServerTestMigration", serverTestMigration);
		serverTestSuite.put("EmulateOwningTenant", true);
		serverTestSuite.put("Description", "Automation environment for: " + serverTestConfig);
		serverTestSuite.put("NumberOfUsers", 1);
		serverTestSuite.put("RunId", 0);

		nateRecord = AutomationNateUtils.createNateRecord("ServerTestSuite", serverTestSuite);
		insert = nate.createInsertOperation(nwCtx, nateRecord);
		insert.execute();

		return new LogicBlockOutputDefault.Builder()
				.setOutputRecordData(inDoc)
				.build();
	}

	/**
	 * Builds the MigrationUtility document. It copies from NWATSeedZone to NWATBaseZone between
	 * the base lifecycles and _base tenants, filters to the enabled SystemGroup lookup values, and
	 * adds one DataCopy entry per table listed in NWATTablesToMigrate.
	 */
	private Document createMigrationScript(NwContext nwCtx, Document inDoc) throws NwException
	{
		Document migDoc = new Document();
		String serverTestConfig = inDoc.getString("NWATTenantConfiguration");
		migDoc.put("MigrationName", "Autoseed-" + serverTestConfig);
		// TODO : Can we query the valid values from the metadata somehow?
		migDoc.put("SystemGroup", NwFamily.Nextbot.toString());

		// Build an array of the lookup values
		Set<String> lookupValues = LookupProcessor.getLookupKeys(nwCtx, "SystemGroup");
		// Each SystemGroup lookup key is checked, and only keys whose LookupValueDisabled flag is
		// false go into FamilyFilter. For example, keys A, B and C with B disabled give
		// [{SystemGroup: A}, {SystemGroup: C}].
		ArrayList<Document> families = new ArrayList<>(lookupValues.size());
		for (String family : lookupValues)
		{
			// Filter out the disabled
			Document lookup = LookupProcessor.getLookup(nwCtx,"SystemGroup", family);
			if (!lookup.getBoolean("LookupValueDisabled"))
			{
				families.add(new Document("SystemGroup", family));
			}
		}

		migDoc.put("FamilyFilter", families);
		migDoc.put("FromZone", inDoc.getString("NWATSeedZone"));
		migDoc.put("ToZone", inDoc.getString("NWATBaseZone"));
		// TODO : Do we technically need these as declared values?
		migDoc.put("FromLifecycle", "base");
		migDoc.put("ToLifecycle", "base");
		migDoc.put("SourceTenant", "_base");
		migDoc.put("TargetTenant", "_base");

		// An empty NWATTablesToMigrate list yields an empty DataCopy array.
		List<Document> tables = inDoc.getList("NWATTablesToMigrate", Document.class);
		ArrayList<Document> migrationScripts = new ArrayList<>(tables.size());

		for (Document table : tables)
		{
			// Each table is copied with its data, clearing the target and replacing the stripe.
			// ProcessAttachments is added only when the table entry sets it to true; otherwise it
			// is left out rather than written as false.
			Document migEntry = new Document("FromTable", table.getString("TableSchema")).append("CopyData", true)
					.append("ClearTarget", true)
					.append("ReplaceStripe", true);
			if (table.getBoolean("ProcessAttachments", false))
			{
				migEntry = migEntry.append("ProcessAttachments", true);
			}
			migrationScripts.add(migEntry);
		}

		migDoc.put("DataCopy", migrationScripts);

		return migDoc;
	}


}
