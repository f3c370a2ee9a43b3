/*
 * Implements record access on a PostgreSQL store, as the SQL shows (jsonb, advisory locks,
 * clock_timestamp). Each row has system columns plus a jsonb data column. Fetch queries through
 * the low-level builder and lists each detail table's rows under the detail's name. write strips
 * system fields and lifts out detail lists, then inserts or updates the row. It then syncs those
 * lists, writes child records recursively and reads the record back. Every statement goes through
 * update inside its own savepoint. While a context has a container id, inserts are tagged with it,
 * and PENDING_TABLES remembers their tables so the container's commit or delete can reach them.
 */
package net.sysaza.dataaccess.nate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwSysDBException;
import net.sysaza.nwdb.jdbc.NwDbJDBCConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.nwdb.nwdbimpl.NwDbTables;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * The record service: fetches, inserts, updates and deletes records of platform tables (with
 * their child records) in the context's transaction, and keeps Nate containers of pending
 * records. Inserted records get nwId, nwCreatedDate, nwLastModifiedDate and the auto-numbers set
 * as AutoNumber.TABLE=Field[,Field] in the settings.
 */
public class NateService {

    /**
     * One shared instance serves every context; its only state across calls is PENDING_TABLES.
     */
    private static final NateService SERVICE = new NateService();
    /**
     * The tables ({schema, table}) in which each container of this process holds pending records;
     * committing or deleting the container touches only those.
     */
    private static final Map<String, Set<List<String>>> PENDING_TABLES = new ConcurrentHashMap<>();
    /**
     * These live in their own columns, so write removes them from the jsonb data, and a
     * field-limited fetch always keeps them.
     */
    public static final Set<String> SYSTEM_FIELDS = Set.of("nwId", "nwHeaderId", "nwNateId", "nwTenantStripe",
        "nwCreatedDate", "nwLastModifiedDate");

    public static NateService getService() {
        return SERVICE;
    }

    /**
     * Only this path can count totals; identity and child fetches pass false.
     */
    public FetchOperation createFetchOperation(NwContext nwCtx, FetchSpecification spec) {
        return new Fetch(nwCtx, spec.getTable(), spec.getFilterCriteria(), spec.getSortOrder(), spec.getPaging(),
            !spec.isSkipRecordCount(), null, true);
    }

    public FetchOperation createIdentityFetchOperation(NwContext nwCtx, String table, String nwId, List<String> fields) {
        return createIdentityFetchOperation(nwCtx, table, nwId, fields, true);
    }

    /**
     * The record of that nwId; withChildren lists its detail rows under each detail table's name.
     */
    public FetchOperation createIdentityFetchOperation(NwContext nwCtx, String table, String nwId, List<String> fields,
        boolean withChildren) {
        // No sort or paging. The fields list limits the data keys returned, but system fields
        // always stay.
        return new Fetch(nwCtx, table, new Document("nwId", nwId), null, null, false, fields, withChildren);
    }

    /**
     * The rows of childTable under the parent record, in the order they were written.
     */
    public FetchOperation createChildFetchOperation(NwContext nwCtx, String parentId, String childTable, List<String> fields) {
        // Sorting by nwId after nwCreatedDate gives rows with the same creation time a stable
        // order.
        return new Fetch(nwCtx, childTable, new Document("nwHeaderId", parentId), List.of("nwCreatedDate", "nwId"), null,
            false, fields, true);
    }

    public InsertOperation createInsertOperation(NwContext nwCtx, NateRecord record) {
        // The lambda does no work until execute, and each execute performs a new write of the
        // record as it stands then.
        return () -> write(nwCtx, record, true);
    }

    public UpdateOperation createUpdateOperation(NwContext nwCtx, NateRecord record) {
        return () -> write(nwCtx, record, false);
    }

    public DeleteOperation createDeleteOperation(NwContext nwCtx, NateRecord record) {
        // The id is resolved when execute runs, so a later change to the record's nwId is used.
        return () -> delete(nwCtx, record.getTable(), idOf(record));
    }

    /**
     * Opens a container: from now on the context's inserts are pending records of it.
     */
    public NateContainer createContainer(NwContext nwCtx) {
        // Inserts made after this carry the id in nwnateid; the PENDING_TABLES entry appears only
        // with the first such insert.
        String id = UUID.randomUUID().toString();
        nwCtx.setNateId(id);
        return new NateContainer(id);
    }

    public NateContainer getContainer(NwContext nwCtx) throws NwSysNateException {
        // Never opens one; it only wraps the context's current container id.
        if (!nwCtx.hasNateContainer()) {
            throw new NwSysNateException(NwSysNateException.ErrorCode.NO_CONTAINER);
        }
        return new NateContainer(nwCtx.getNateId());
    }

    /**
     * Makes the container's records live, ends the context's work in it and commits.
     */
    public void commitContainer(NwContext nwCtx, String containerId) throws NwException {
        // The LIVE constant is written into the SQL text; the container id is bound as a
        // parameter.
        containerStatement(nwCtx, containerId, "UPDATE %s SET nwnateid = '" + NwDbTables.LIVE + "' WHERE nwnateid = ?");
    }

    /**
     * Drops the container's records, ends the context's work in it and commits.
     */
    public void deleteContainer(NwContext nwCtx, String containerId) throws NwException {
        containerStatement(nwCtx, containerId, "DELETE FROM %s WHERE nwnateid = ?");
    }

    private void containerStatement(NwContext nwCtx, String containerId, String sqlFormat) throws NwException {
        // remove consumes the entry, so a second call for the same id finds none. With no entry,
        // every table that has an nwnateid column is scanned instead.
        Set<List<String>> pending = PENDING_TABLES.remove(containerId);
        List<String[]> tables = pending == null ? nateTables() : new ArrayList<>();
        if (pending != null) {
            pending.forEach(table -> tables.add(table.toArray(new String[0])));
        }
        // Tables are handled type by type, so each schema type gets one connection, fetched only
        // when one of its tables matches.
        for (BdmType type : BdmType.values()) {
            NwDbJDBCConnection conn = null;
            for (String[] table : tables) {
                if (type.getSchemaName().equals(table[0])) {
                    if (conn == null) {
                        conn = (NwDbJDBCConnection) NwDbConnection.getConnection(nwCtx, type);
                    }
                    update(conn, String.format(sqlFormat, type.getSchemaName() + "." + table[1]), List.of(containerId));
                }
            }
        }
        // Only clears the context's id when this is its current container, so acting on another
        // container leaves the current one open.
        if (containerId.equals(nwCtx.getNateId())) {
            nwCtx.setNateId(null);
        }
        // Any failing statement throws before this point, so nothing is committed then.
        nwCtx.commit();
    }

    /**
     * Every table ({schema, table}) that holds Nate records.
     */
    private static List<String[]> nateTables() throws NwSysDBException {
        List<String[]> tables = new ArrayList<>();
        // Uses its own JDBC connection, closed here, not the context's. In LIKE the escaped
        // underscore is literal, so only names ending in "_audit" are excluded; audit tables copy
        // the nwnateid column and would otherwise match.
        try (Connection connection = NwDbJDBCConnection.openJdbc();
            PreparedStatement statement = connection.prepareStatement("SELECT table_schema, table_name FROM "
                + "information_schema.columns WHERE column_name = 'nwnateid' AND table_name NOT LIKE '%\\_audit'")) {
            try (java.sql.ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    tables.add(new String[] {rs.getString(1), rs.getString(2)});
                }
            }
        } catch (SQLException ex) {
            throw new NwSysDBException(ex, NwSysDBException.ErrorCode.STATEMENT_FAILED, ex.getMessage());
        }
        return tables;
    }

    private static String idOf(NateRecord record) {
        // The record's own nwId wins over one in its data document.
        return record.getNwId() != null ? record.getNwId() : record.getDataDocument().getString("nwId");
    }

    private class Fetch implements FetchOperation {
        private final NwContext nwCtx;
        private final String table;
        private final Document filter;
        private final List<String> sortOrder;
        private final Document paging;
        private final boolean count;
        private final List<String> fields;
        private final boolean withChildren;
        /**
         * Set between creation and execute; it reaches only the main query, not the count or
         * detail queries.
         */
        private boolean forUpdate;

        Fetch(NwContext nwCtx, String table, Document filter, List<String> sortOrder, Document paging, boolean count,
            List<String> fields, boolean withChildren) {
            this.nwCtx = nwCtx;
            this.table = table;
            this.filter = filter;
            this.sortOrder = sortOrder;
            this.paging = paging;
            this.count = count;
            this.fields = fields;
            this.withChildren = withChildren;
        }

        @Override
        public void setForUpdate(boolean forUpdate) {
            this.forUpdate = forUpdate;
        }

        @Override
        public ResultSet execute() throws NwException {
            // The table is checked when the fetch runs, not when it is created.
            if (table == null) {
                throw new NwSysNateException(NwSysNateException.ErrorCode.MISSING_TABLE);
            }
            BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);
            Paging page = null;
            if (paging != null) {
                // A missing limit or offset becomes 0.
                page = new Paging(paging.get("limit", Number.class) == null ? 0 : paging.get("limit", Number.class).intValue(),
                    paging.get("offset", Number.class) == null ? 0 : paging.get("offset", Number.class).intValue());
            }
            List<Document> rows = query(nwCtx, bdm.getBdmType(), table, filter, sortOrder, page, forUpdate);
            // Without paging, every match is already loaded, so its size is the total. With
            // paging, a second unsorted, unpaged and unlocked query counts all matches: limit 10,
            // offset 20 over 57 matches returns 10 records with total 57.
            long total = rows.size();
            if (count && page != null) {
                total = query(nwCtx, bdm.getBdmType(), table, filter, null, null, false).size();
            }
            List<NateRecord> records = new ArrayList<>();
            for (Document row : rows) {
                if (withChildren) {
                    // Detail rows are queried once per fetched row and detail table, ordered by
                    // creation; their own details are not loaded.
                    for (String detail : bdm.getDetailSchemaList()) {
                        row.put(detail, query(nwCtx, BdmProcessor.createBdmProcessor(nwCtx, detail).getBdmType(), detail,
                            new Document("nwHeaderId", row.getString("nwId")), List.of("nwCreatedDate", "nwId"), null, false));
                    }
                }
                if (fields != null && !fields.isEmpty()) {
                    // Applied after details are attached, so a detail list survives only if its
                    // name is in fields; this changes the row document itself.
                    row.keySet().removeIf(key -> !fields.contains(key) && !SYSTEM_FIELDS.contains(key));
                }
                // The base version is the row's nwLastModifiedDate, the value
                // NateDataUtils.deriveBaseVersion reads back later.
                records.add(new NateRecord.Builder().table(table).nwId(row.getString("nwId")).dataDocument(row)
                    .baseVersion(row.getString("nwLastModifiedDate")).build());
            }
            return new ResultSet(records, total);
        }
    }

    private static List<Document> query(NwContext nwCtx, BdmType type, String table, Document filter, List<String> sortOrder,
        Paging paging, boolean forUpdate) throws NwException {
        List<Document> rows = new ArrayList<>();
        NwDbConnection conn = NwDbConnection.getConnection(nwCtx, type);
        // All rows are read into memory before the query result is closed.
        try (NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, new NwDbTableTypeEntry(table, type))
            .setFilterCriteria(filter).setSortOrder(sortOrder).setPaging(paging).setForUpdate(forUpdate).build().execute(conn)) {
            while (resultSet.hasNext()) {
                rows.add(resultSet.next());
            }
        }
        return rows;
    }

    private NateRecord write(NwContext nwCtx, NateRecord record, boolean insert) throws NwException {
        String table = record.getTable();
        if (table == null) {
            throw new NwSysNateException(NwSysNateException.ErrorCode.MISSING_TABLE);
        }
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);
        BdmType type = bdm.getBdmType();
        NwDbTables.ensureTable(type, table);
        NwDbJDBCConnection conn = (NwDbJDBCConnection) NwDbConnection.getConnection(nwCtx, type);
        String qualified = NwDbTables.qualified(type, table);
        // Works on a copy, so stripping fields and lifting out detail lists leaves the caller's
        // document as it was.
        Document data = new Document(record.getDataDocument());
        String nwId = idOf(record);
        // Read before the system fields are removed, since nwHeaderId is one of them.
        String headerId = data.getString("nwHeaderId");
        // Values for system fields in the data are dropped; only nwId (through idOf) and
        // nwHeaderId are used, and both go to columns.
        data.keySet().removeAll(SYSTEM_FIELDS);
        Map<String, Object> detailLists = new LinkedHashMap<>();
        for (String detail : bdm.getDetailSchemaList()) {
            // Only list values are lifted out; a non-list value under a detail name stays in the
            // jsonb data.
            if (data.get(detail) instanceof List) {
                detailLists.put(detail, data.remove(detail));
            }
        }
        // Set on every write, while nwCreatedByUser is added only on insert and only if absent.
        data.put("nwLastModifiedByUser", nwCtx.getUser());
        if (insert) {
            // A caller-supplied id is kept; otherwise a random UUID is used.
            nwId = nwId == null ? UUID.randomUUID().toString() : nwId;
            data.putIfAbsent("nwCreatedByUser", nwCtx.getUser());
            String autoNumbers = ConfigProperties.getProperty("AutoNumber." + table);
            if (autoNumbers != null) {
                // The advisory lock, keyed by a hash of the qualified table name, is held until
                // the transaction ends. This serialises auto-numbering between transactions
                // inserting into the same table, so two of them cannot compute the same next
                // number.
                update(conn, "SELECT pg_advisory_xact_lock(hashtext(?))", List.of(qualified));
                for (String field : autoNumbers.split(",")) {
                    // Only empty fields are filled, so numbers the caller supplies are kept;
                    // trimming lets "A, B" work.
                    if (data.get(field.trim()) == null) {
                        data.put(field.trim(), nextNumber(conn, qualified, field.trim()));
                    }
                }
            }
            // Both dates use clock_timestamp, the time the statement runs; nwnateid is the open
            // container's id or LIVE.
            update(conn, "INSERT INTO " + qualified + " (nwid, nwheaderid, nwnateid, nwtenantstripe, nwcreateddate, "
                + "nwlastmodifieddate, data) VALUES (?, ?, ?, ?, clock_timestamp(), clock_timestamp(), ?::jsonb)",
                Arrays.asList(nwId, headerId, nwCtx.hasNateContainer() ? nwCtx.getNateId() : NwDbTables.LIVE,
                    nwCtx.getTenant(), data.toJson()));
            if (nwCtx.hasNateContainer()) {
                // Records the table so the container's commit or delete reaches it without
                // scanning the schema.
                PENDING_TABLES.computeIfAbsent(nwCtx.getNateId(), k -> ConcurrentHashMap.newKeySet())
                    .add(List.of(type.getSchemaName(), NwDbTables.ident(table)));
            }
        } else {
            if (nwId == null) {
                throw new NwSysNateException(NwSysNateException.ErrorCode.RECORD_NOT_FOUND, table, null);
            }
            // The audit copy is taken first, so it holds the version this update replaces.
            audit(nwCtx, conn, type, table, nwId);
            // COALESCE keeps the stored header when none is given; nwnateid is left unchanged.
            int rows = update(conn, "UPDATE " + qualified + " SET data = ?::jsonb, nwlastmodifieddate = clock_timestamp(), "
                + "nwheaderid = COALESCE(?, nwheaderid) WHERE nwid = ?", Arrays.asList(data.toJson(), headerId, nwId));
            if (rows == 0) {
                throw new NwSysNateException(NwSysNateException.ErrorCode.RECORD_NOT_FOUND, table, nwId);
            }
        }
        // Puts the final id, generated or given, on the caller's record.
        record.setNwId(nwId);
        for (Map.Entry<String, Object> detail : detailLists.entrySet()) {
            // Runs after the header row is written, so the detail rows get its final id as their
            // header.
            syncDetailList(nwCtx, detail.getKey(), nwId, (List<?>) detail.getValue());
        }
        for (Map.Entry<String, List<NateRecord>> children : record.getChildRecords().entrySet()) {
            for (NateRecord child : children.getValue()) {
                // Each child is written from a copy whose nwHeaderId is this record's id; its own
                // children move along to be written recursively.
                NateRecord stored = new NateRecord.Builder().table(children.getKey()).nwId(child.getNwId())
                    .dataDocument(new Document(child.getDataDocument()).append("nwHeaderId", nwId)).build();
                stored.getChildRecords().putAll(child.getChildRecords());
                // DELETED removes the child by its id; INSERTED or a missing id inserts it;
                // anything else updates it.
                if (child.getDisposition() == NateDisposition.DELETED) {
                    delete(nwCtx, children.getKey(), idOf(child));
                } else {
                    write(nwCtx, stored, child.getDisposition() == NateDisposition.INSERTED || idOf(child) == null);
                }
            }
        }
        // Cleared only after every child is written, so a failure partway leaves them in place.
        record.getChildRecords().clear();
        // The result is re-read with its details so dates and detail lists are those stored; if no
        // row comes back, the input record is returned.
        try (ResultSet stored = createIdentityFetchOperation(nwCtx, table, nwId, null).execute()) {
            return stored.hasNext() ? stored.next() : record;
        }
    }

    /**
     * Makes the detail rows under the header those of the list: new ones inserted, listed ones
     * updated, others deleted.
     */
    private void syncDetailList(NwContext nwCtx, String detail, String headerId, List<?> list) throws NwException {
        // Each list item must be a Document. An item whose id exists under this header is updated;
        // any other item is inserted, keeping the id it has. Rows not named in the list are
        // deleted with their own details, so an empty list deletes them all.
        Set<String> kept = new HashSet<>();
        List<Document> existing = query(nwCtx, BdmProcessor.createBdmProcessor(nwCtx, detail).getBdmType(), detail,
            new Document("nwHeaderId", headerId), null, null, false);
        Set<String> existingIds = new HashSet<>();
        existing.forEach(row -> existingIds.add(row.getString("nwId")));
        for (Object item : list) {
            Document doc = new Document((Document) item).append("nwHeaderId", headerId);
            String id = doc.getString("nwId");
            boolean known = id != null && existingIds.contains(id);
            write(nwCtx, new NateRecord.Builder().table(detail).nwId(id).dataDocument(doc).build(), !known);
            if (known) {
                kept.add(id);
            }
        }
        for (String id : existingIds) {
            if (!kept.contains(id)) {
                delete(nwCtx, detail, id);
            }
        }
    }

    private void delete(NwContext nwCtx, String table, String nwId) throws NwException {
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);
        NwDbTables.ensureTable(bdm.getBdmType(), table);
        NwDbJDBCConnection conn = (NwDbJDBCConnection) NwDbConnection.getConnection(nwCtx, bdm.getBdmType());
        // Depth first: each detail row and its own details are removed before the row itself.
        for (String detail : bdm.getDetailSchemaList()) {
            for (Document child : query(nwCtx, BdmProcessor.createBdmProcessor(nwCtx, detail).getBdmType(), detail,
                new Document("nwHeaderId", nwId), null, null, false)) {
                delete(nwCtx, detail, child.getString("nwId"));
            }
        }
        // Audit before the delete keeps the row's last version.
        audit(nwCtx, conn, bdm.getBdmType(), table, nwId);
        update(conn, "DELETE FROM " + NwDbTables.qualified(bdm.getBdmType(), table) + " WHERE nwid = ?", List.of(nwId));
    }

    /**
     * Keeps the current version of the row in the audit companion table.
     */
    private static void audit(NwContext nwCtx, NwDbJDBCConnection conn, BdmType type, String table, String nwId)
        throws NwSysDBException {
        // A context with auditing disabled skips the copy entirely.
        if (!nwCtx.isDisableAudit()) {
            String columns = "nwid, nwheaderid, nwnateid, nwtenantstripe, nwcreateddate, nwlastmodifieddate, data";
            // INSERT ... SELECT copies the row's columns unchanged; if the row does not exist,
            // nothing is inserted.
            update(conn, "INSERT INTO " + NwDbTables.qualified(type, NwDbTables.auditTable(table)) + " (" + columns
                + ") SELECT " + columns + " FROM " + NwDbTables.qualified(type, table) + " WHERE nwid = ?", List.of(nwId));
        }
    }

    private static Object nextNumber(NwDbJDBCConnection conn, String qualified, String field) throws NwSysDBException {
        // Takes the largest numeric value of the field among rows where it is a JSON number, plus
        // 1: values 3 and 7 give 8, and no such rows give 1. The query is not limited by container
        // or tenant.
        try (PreparedStatement statement = conn.getDbConnection().prepareStatement(
            "SELECT COALESCE(MAX((data->>?)::numeric), 0) + 1 FROM " + qualified + " WHERE jsonb_typeof(data->?) = 'number'")) {
            statement.setString(1, field);
            statement.setString(2, field);
            try (java.sql.ResultSet rs = statement.executeQuery()) {
                rs.next();
                // A fractional result or one beyond the int range throws ArithmeticException: a
                // maximum of 7.5 gives 8.5 and fails here.
                return rs.getBigDecimal(1).intValueExact();
            }
        } catch (SQLException | ArithmeticException ex) {
            throw new NwSysDBException(ex, NwSysDBException.ErrorCode.STATEMENT_FAILED, ex.getMessage());
        }
    }

    /**
     * Runs one statement inside a savepoint, so that a failure (such as a duplicate key, raised as
     * DUPLICATE_KEY) leaves the transaction usable.
     */
    static int update(NwDbJDBCConnection conn, String sql, List<Object> params) throws NwSysDBException {
        Connection connection = conn.getDbConnection();
        Savepoint savepoint = null;
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // If preparing fails, the savepoint is still null and no rollback is tried.
            savepoint = connection.setSavepoint();
            NwDbTables.bind(statement, params);
            // The connection is marked written before the statement runs, even if it then fails.
            conn.markWritten();
            // A statement that returns a result, such as the advisory-lock SELECT, counts as 0
            // rows.
            int rows = statement.execute() ? 0 : statement.getUpdateCount();
            connection.releaseSavepoint(savepoint);
            return rows;
        } catch (SQLException ex) {
            try {
                if (savepoint != null) {
                    // Rolls back only this statement, leaving earlier work in the transaction
                    // intact.
                    connection.rollback(savepoint);
                }
            } catch (SQLException rollbackEx) {
                ex.addSuppressed(rollbackEx);
            }
            // The code treats this SQL state as a duplicate key; every other failure is
            // STATEMENT_FAILED.
            throw new NwSysDBException(ex, "23505".equals(ex.getSQLState()) ? NwSysDBException.ErrorCode.DUPLICATE_KEY
                : NwSysDBException.ErrorCode.STATEMENT_FAILED, ex.getMessage());
        }
    }
}
