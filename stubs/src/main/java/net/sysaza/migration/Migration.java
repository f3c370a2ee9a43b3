/*
 * Stand-in for the migration engine. A MigrationUtility record (CLOUDTENANTADMIN)
 * {MigrationName, Source, Target, Tables} names the stores (BdmType names) to copy from and to and
 * the tables to copy; each table's records of the context's tenant are copied from the source
 * store's table to the target store's table of the same name, upserting by nwId. The report
 * counts the records of each table and lists the tables that failed.
 */
package net.sysaza.migration;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.exceptions.NwSysMigrationsExceptions;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwSysDBException;
import net.sysaza.nwdb.jdbc.NwDbJDBCConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.nwdb.nwdbimpl.NwDbTables;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * One migration run of a MigrationUtility record.
 */
public class Migration {

    public static final String TABLE = "MigrationUtility";

    private final NwContext nwCtx;
    private final Document utility;
    private final MigrationReport migReport = new MigrationReport();

    /**
     * fetchNeeded: the record is read by the nwId of migrationDoc; else migrationDoc is the record.
     */
    public Migration(NwContext nwCtx, Document migrationDoc, boolean fetchNeeded) throws NwException {
        this.nwCtx = nwCtx;
        if (!fetchNeeded) {
            utility = migrationDoc;
            return;
        }
        try (MetadataQuery query = new MetadataQuery()) {
            query.loadSingleData(nwCtx, null, TABLE, "nwId", migrationDoc.getString("nwId"), BdmType.CLOUDTENANTADMIN,
                Map.of("nwId", NwDataFieldType.ID));
            if (!query.hasNext()) {
                throw new NwSysMigrationsExceptions(NwSysMigrationsExceptions.ErrorCode.INVALID_MIGRATION_WITH_ID, migrationDoc.getString("nwId"));
            }
            utility = query.getNextDocument();
        }
    }

    public void execute() throws NwException {
        BdmType source = BdmType.valueOf(utility.getString("Source"));
        BdmType target = BdmType.valueOf(utility.getString("Target"));
        MigrationBatchService service = MigrationBatchService.getService(nwCtx);
        for (String table : utility.getList("Tables", String.class, List.of())) {
            if (service != null) {
                service.updateBatchProgress("Migrating " + table);
            }
            try {
                migReport.addCount(table, copyTable(table, source, target));
                nwCtx.commit();
            } catch (NwException ex) {
                nwCtx.rollback(ex.getMessage());
                migReport.addFailure(table, ex.getMessage());
            }
        }
        if (service != null) {
            service.updateBatchResults(nwCtx, getName(), getResults());
        }
    }

    private int copyTable(String table, BdmType source, BdmType target) throws NwException {
        NwDbTables.ensureTable(source, table);
        NwDbTables.ensureTable(target, table);
        NwDbJDBCConnection targetConn = (NwDbJDBCConnection) NwDbConnection.getConnection(nwCtx, target);
        String sql = "INSERT INTO " + NwDbTables.qualified(target, table) + " (nwid, nwheaderid, nwnateid, nwtenantstripe, nwcreateddate, "
            + "nwlastmodifieddate, data) VALUES (?, ?, ?, ?, ?::timestamptz, clock_timestamp(), ?::jsonb) ON CONFLICT (nwid) DO UPDATE SET "
            + "nwheaderid = EXCLUDED.nwheaderid, nwtenantstripe = EXCLUDED.nwtenantstripe, nwlastmodifieddate = clock_timestamp(), "
            + "data = EXCLUDED.data";
        int count = 0;
        try (NwDbQueryResultSet rows = new NwDbQueryStatementLowLevelBuilder(nwCtx, new NwDbTableTypeEntry(table, source)).build()
                .execute(NwDbConnection.getConnection(nwCtx, source));
             PreparedStatement insert = targetConn.getDbConnection().prepareStatement(sql)) {
            targetConn.markWritten();
            while (rows.hasNext()) {
                Document row = rows.next();
                Document data = new Document(row);
                data.keySet().removeAll(NateService.SYSTEM_FIELDS);
                NwDbTables.bind(insert, Arrays.asList(row.getString("nwId"), row.getString("nwHeaderId"), row.getString("nwNateId"),
                    row.getString("nwTenantStripe"), row.getString("nwCreatedDate"), data.toJson()));
                insert.executeUpdate();
                count++;
            }
        } catch (SQLException ex) {
            throw new NwSysDBException(ex, NwSysDBException.ErrorCode.STATEMENT_FAILED, ex.getMessage());
        }
        return count;
    }

    public String getName() {
        return utility.getString("MigrationName");
    }

    public Document getResults() {
        return migReport.toDocument();
    }

    public String getNotifyMsg() {
        return migReport.getSummary();
    }

    public MigrationReport getMigReport() {
        return migReport;
    }
}
