/*
 * Exercises the data layer against a live database. A helper builds a low-level query on the
 * per-run table and collects the Name values in result order. The tests check filter operators,
 * sorting, paging, tenant separation, committed and deleted containers, parents with child rows,
 * and duplicate index keys. Contexts come from the start helper and close through
 * try-with-resources.
 */
package net.sysaza.dataaccess.nate;

import static net.sysaza.start.StartHelper.context;
import static net.sysaza.start.StartHelper.insert;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.index.api.MetadataIndexService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwSysDBException;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.bson.Document;
import org.junit.jupiter.api.Test;

/**
 * Runs on the PostgreSQL of the settings; each run uses tables of its own.
 */
class NateServiceTest {

    /**
     * JUnit's default lifecycle makes one instance per test method, so each test gets a table name
     * of its own.
     */
    private final String table = "NateTest" + System.nanoTime();

    private List<Object> names(NwContext ctx, Document filter, List<String> sort, Paging paging) throws Exception {
        List<Object> names = new ArrayList<>();
        // The result set closes with the block; null filter, sort or paging is passed straight to
        // the builder, and the tests pass null where they want no restriction.
        try (NwDbQueryResultSet rs = new NwDbQueryStatementLowLevelBuilder(ctx, new NwDbTableTypeEntry(table, BdmType.TENANT))
            .setFilterCriteria(filter).setSortOrder(sort).setPaging(paging).build()
            .execute(NwDbConnection.getConnection(ctx, BdmType.TENANT))) {
            while (rs.hasNext()) {
                names.add(rs.next().get("Name"));
            }
        }
        return names;
    }

    @Test
    void filtersSortAndPaging() throws Exception {
        try (NwContext ctx = context()) {
            // N is stored as an int, a double and a long, and the filter N = 2 must still match
            // the 2.0 row.
            insert(ctx, table, new Document("Name", "a").append("N", 1).append("Tag", "x"));
            insert(ctx, table, new Document("Name", "b").append("N", 2.0).append("Tag", ""));
            insert(ctx, table, new Document("Name", "c").append("N", 3L).append("Tag", "y"));
            assertEquals(List.of("b"), names(ctx, new Document("N", 2), null, null));
            assertEquals(List.of("a", "c"), names(ctx, new Document("$or", Arrays.asList(new Document("Name", "a"),
                new Document("N", new Document("$gt", 2)))), List.of("Name"), null));
            // A leading minus sorts descending, so -N puts c (3) before a (1).
            assertEquals(List.of("c", "a"), names(ctx, new Document("Name", new Document("$in", List.of("a", "c"))), List.of("-N"), null));
            // $ge and $lte together bound N to 2..3, which gives b and c.
            assertEquals(List.of("b", "c"), names(ctx, new Document("$and", Arrays.asList(new Document("N", new Document("$ge", 2)),
                new Document("N", new Document("$lte", 3)))), List.of("N"), null));
            assertEquals(List.of("a", "b"), names(ctx, new Document("Name", new Document("$ne", "c")).append("N", new Document("$lt", 3)),
                List.of("Name"), null));
            // $notempty drops b, whose Tag is the empty string.
            assertEquals(List.of("a", "c"), names(ctx, new Document("Tag", new Document("$notempty", "")), List.of("Name"), null));
            // Descending order is c, b, a, and Paging(1, 1) yields only b, the second row.
            assertEquals(List.of("b"), names(ctx, null, List.of("-Name"), new Paging(1, 1)));
            // A context for tenant t2 sees none of the rows written through context().
            try (NwContext other = new NwUserContextBuilder("tester").setTenant("t2").setZone("dev").setLifecycle("base").build()) {
                assertEquals(List.of(), names(other, null, null, null));
            }
        }
    }

    @Test
    void containerCommittedAndDeleted() throws Exception {
        try (NwContext ctx = context()) {
            NateContainer kept = NateService.getService().createContainer(ctx);
            insert(ctx, table, new Document("Name", "kept"));
            // Before commit, a second context does not see the row inserted inside the open
            // container.
            try (NwContext outside = context()) {
                assertEquals(List.of(), names(outside, null, null, null));
            }
            kept.commitContainer(ctx);
            NateContainer dropped = NateService.getService().createContainer(ctx);
            insert(ctx, table, new Document("Name", "dropped"));
            // The deleted container takes its row with it, so a fresh context reads only "kept".
            NateService.getService().deleteContainer(ctx, dropped.getNwId());
        }
        try (NwContext ctx = context()) {
            assertEquals(List.of("kept"), names(ctx, null, null, null));
        }
    }

    @Test
    void childRowsReadBackUnderParent() throws Exception {
        try (NwContext ctx = context()) {
            // The per-run name keeps this parent apart from other runs' rows in the shared results
            // table.
            NateRecord parent = new NateRecord.Builder().table("NWATLBResults").dataDocument(new Document("Name", table)).build();
            parent.addChild("NWATLBResultsRun", new NateRecord.Builder().table("NWATLBResultsRun").dataDocument(new Document("Step", 1))
                .disposition(NateDisposition.INSERTED).build());
            NateRecord stored = NateService.getService().createInsertOperation(ctx, parent).execute();
            ctx.commit();
            try (ResultSet rs = NateService.getService().createChildFetchOperation(ctx, stored.getNwId(), "NWATLBResultsRun", null).execute()) {
                assertEquals(1, rs.next().getDataDocument().get("Step"));
            }
            NateRecord fetched = NateService.getService().createIdentityFetchOperation(ctx, "NWATLBResults", stored.getNwId(), null)
                .findFirst().orElseThrow();
            // Fetched by identity, the parent carries its children as a list under the child
            // table's name.
            assertEquals(1, fetched.getDataDocument().getList("NWATLBResultsRun", Document.class).size());
            NateService.getService().createDeleteOperation(ctx, fetched).execute();
            ctx.commit();
            try (ResultSet rs = NateService.getService().createChildFetchOperation(ctx, stored.getNwId(), "NWATLBResultsRun", null).execute()) {
                // Deleting the parent also removes its child rows.
                assertEquals(false, rs.hasNext());
            }
        }
    }

    @Test
    void repeatedIndexKeyIsDuplicate() throws Exception {
        try (NwContext ctx = context()) {
            Document doc = new Document("nwId", "1").append("LogicBlock", "LB" + table).append("nwTenantStripe", "t1");
            // The first analysis stores the index key; repeating it with the same document must
            // throw DUPLICATE_KEY as an unchecked NwRuntimeException.
            MetadataIndexService.getService().analyzeFromDoc(ctx, "LogicBlocks", "LogicBlock", doc);
            NwRuntimeException ex = assertThrows(NwRuntimeException.class,
                () -> MetadataIndexService.getService().analyzeFromDoc(ctx, "LogicBlocks", "LogicBlock", doc));
            assertEquals(NwSysDBException.ErrorCode.DUPLICATE_KEY, ex.getErrorCode());
        }
    }
}
