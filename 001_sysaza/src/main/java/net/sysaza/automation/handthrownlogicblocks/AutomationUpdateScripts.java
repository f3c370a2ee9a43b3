/*
 * Rewrites the DataCopy list of a migration utility record from the table list in the input
 * record. It fetches a ServerTestSuite record, reads the utility id from that record's first
 * ServerTestMigration entry, fetches that MigrationUtility record, replaces its DataCopy array
 * with one entry per input table and writes the record back. If either fetch finds nothing, no
 * update happens. The input record is returned unchanged in every case.
 */
package net.sysaza.automation.handthrownlogicblocks;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.automation.AutomationNateUtils;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.dataaccess.nate.FetchOperation;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.dataaccess.nate.UpdateOperation;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class AutomationUpdateScripts extends LogicBlockBase {

	@Override
	public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {

		final Document INDOC = logicBlockInput.getInputRecordData();
		final NwContext nwCtx = this.getNwContext();
		
		final FetchSpecification.Builder specBuilder = new FetchSpecification.Builder();
		
		specBuilder.setTable("ServerTestSuite");
		// The match is on the ServerTestSuite field, using the input's NWATTenantConfiguration
		// value. Only the first matching record is read below.
		specBuilder.setFilterCriteria(new Document("ServerTestSuite",INDOC.getString("NWATTenantConfiguration")));

		final FetchOperation fetchOp = NateService.getService().createFetchOperation(nwCtx, specBuilder.build());
		
		// try-with-resources closes this result set even when the nested fetch or the update
		// throws.
		try (ResultSet resultSet = fetchOp.execute()) {
		
			if(resultSet.hasNext()) {
				
				final Document serverConfig = resultSet.next().getDataDocument();
				final List<Document> serverTestMigration = serverConfig.getList("ServerTestMigration", Document.class);
				// Only the first ServerTestMigration entry decides which utility is updated, so
				// the list must hold at least one entry.
				final String migrationScriptNwid = serverTestMigration.get(0).getString("MigrationUtilityName");
				final FetchSpecification.Builder specBuilderInner = new FetchSpecification.Builder();
				
				specBuilderInner.setTable("MigrationUtility");
				specBuilderInner.setFilterCriteria(new Document("nwId", migrationScriptNwid));
				
				final FetchOperation fetchOpInner = NateService.getService().createFetchOperation(nwCtx, specBuilderInner.build());
				
				try (ResultSet resultSetInner = fetchOpInner.execute()) {
				
					if(resultSetInner.hasNext()) {
						final Document migrationDoc = resultSetInner.next().getDataDocument();
						// Each table becomes a copy instruction with CopyData, ClearTarget and
						// ReplaceStripe switched on. ProcessAttachments is added only when the
						// table sets it, and it counts as false when absent.
						final List<Document> tables = INDOC.getList("NWATTablesToMigrate", Document.class);
						final ArrayList<Document> migrationScripts = new ArrayList<>(tables.size());
						for (final Document table : tables) {
							Document migEntry = new Document("FromTable", table.getString("TableSchema")).append("CopyData", true).append("ClearTarget", true).append("ReplaceStripe", true);
							if (table.getBoolean("ProcessAttachments", false)) {
								migEntry = migEntry.append("ProcessAttachments", true);
							}
							migrationScripts.add(migEntry);
						}
						// put replaces any earlier DataCopy list outright rather than merging, so
						// two input tables always leave exactly two entries.
						migrationDoc.put("DataCopy", migrationScripts);
						final NateRecord record = AutomationNateUtils.createNateRecordForUpdate("MigrationUtility", migrationDoc);
						final UpdateOperation update = NateService.getService().createUpdateOperation(nwCtx, record);
						update.execute();
					}
				}
			}
		}
		// The output is the input record as it came in; the migration update only changes stored
		// data.
		return new LogicBlockOutputDefault.Builder().setOutputRecordData(INDOC).build();
	}
}
