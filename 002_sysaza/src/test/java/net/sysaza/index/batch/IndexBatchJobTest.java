/*
 * Seeds four logic block rows under a run-unique key prefix, runs the V2_METADATA_INDEX job for
 * tenant idx through the start commands, then counts the index rows that carry that prefix. Only
 * the first seeded row should be indexed: b repeats a's key, c belongs to tenant other and d is
 * not LIVE, so the expected count is 1.
 */
package net.sysaza.index.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwdb.jdbc.NwDbJDBCConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbTables;
import net.sysaza.start.SysazaStart;

import org.bson.Document;
import org.junit.jupiter.api.Test;

class IndexBatchJobTest {

    @Test
    void indexesLiveRowsOfTheTenantAndSkipsARepeatedKey() throws Exception {
        // The nanoTime suffix keeps keys from earlier runs out of the final LIKE count.
        String key = "LB" + System.nanoTime();
        NwDbTables.ensureTable(BdmType.TENANTCORE, "LogicBlocks");
        try (Connection conn = NwDbJDBCConnection.openJdbc(); PreparedStatement insert = conn.prepareStatement(
            "INSERT INTO tenantcore.logicblocks (nwid, nwtenantstripe, nwnateid, data) VALUES (?, ?, ?, ?::jsonb)")) {
            String[][] rows = {{"a", "idx", "LIVE"}, {"b", "idx", "LIVE"}, {"c", "other", "LIVE"}, {"d", "idx", "pending"}};
            for (String[] row : rows) {
                insert.setString(1, key + row[0]);
                insert.setString(2, row[1]);
                insert.setString(3, row[2]);
                // Row b stores key + "a" as its LogicBlock value, the same key as row a; every
                // other row uses its own letter.
                insert.setString(4, new Document("LogicBlock", row[0].equals("b") ? key + "a" : key + row[0]).toJson());
                insert.executeUpdate();
            }
            // The rows are committed before the job starts so that the job's own connections can
            // see them.
            conn.commit();
        }
        SysazaStart.register();
        String id = Document.parse(SysazaStart.execute("submit V2_METADATA_INDEX {\"Environment\": \"dev\", \"Tenant\": \"idx\", "
            + "\"clear\": true, \"Depth\": 1, \"TypesIndexed\": [{\"PluralName\": \"Logic Blocks\", \"TableName\": \"LogicBlocks\", "
            + "\"UniqueKey\": \"LogicBlock\"}]}")).getString("nwId");
        String job = SysazaStart.execute("wait " + id + " 60");
        // The job text is passed as the message, so a failure shows the whole job.
        assertTrue(job.contains("SUCCESS"), job);
        try (Connection conn = NwDbJDBCConnection.openJdbc(); PreparedStatement count = conn.prepareStatement(
            "SELECT count(*) FROM tenantcore.metadataindex WHERE keyvalue LIKE ?")) {
            count.setString(1, key + "%");
            try (ResultSet rs = count.executeQuery()) {
                rs.next();
                assertEquals(1, rs.getInt(1));
            }
        }
    }
}
