/*
 * Maps platform tables to PostgreSQL. ensureTable creates a schema and a table with an nwid key,
 * system columns and a jsonb data column, plus an index on nwheaderid and an audit table with the
 * same columns, once per qualified name. filter, orderBy and the private operator helpers turn
 * Mongo-style criteria and sort lists into SQL text, appending every value in placeholder order to
 * a caller's params list. bind later sets that list by position. readRow turns a row selected as
 * COLUMNS back into a document, and toJson gives the JSON text used for jsonb comparisons.
 */
package net.sysaza.nwdb.nwdbimpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwdb.NwSysDBException;
import net.sysaza.nwdb.jdbc.NwDbJDBCConnection;
import net.sysaza.utilities.NwDateUtils;

import org.bson.Document;

/**
 * The storage of platform tables: schema BdmType.getSchemaName(), one table a platform table
 * (name in lower case) created on first use, each record as jsonb data plus system columns; and
 * the translation of Mongo-style filter criteria and sort lists into SQL with parameters.
 */
public final class NwDbTables {

    /**
     * Nate id of live rows; it is also the column default in ensureTable, so rows written without
     * a Nate id count as live.
     */
    public static final String LIVE = "LIVE";
    /**
     * The positions here are the indexes readRow reads, 1 to 7; data comes back as text so it can
     * be parsed as a Document.
     */
    public static final String COLUMNS = "nwid, nwheaderid, nwnateid, nwtenantstripe, nwcreateddate, nwlastmodifieddate, data::text";

    /**
     * Filter and sort names found here use their column; every other name is looked up inside the
     * jsonb data.
     */
    private static final Map<String, String> SYSTEM_COLUMNS = Map.of("nwId", "nwid", "nwHeaderId", "nwheaderid",
        "nwNateId", "nwnateid", "nwTenantStripe", "nwtenantstripe", "nwCreatedDate", "nwcreateddate",
        "nwLastModifiedDate", "nwlastmodifieddate");
    private static final Set<String> DATE_COLUMNS = Set.of("nwcreateddate", "nwlastmodifieddate");
    /**
     * Qualified names already known to exist in this process; the set is read without locking, so
     * the usual call costs one set lookup.
     */
    private static final Set<String> ENSURED = ConcurrentHashMap.newKeySet();

    private NwDbTables() {
    }

    /**
     * schema.table for a platform table of that store.
     */
    public static String qualified(BdmType bdmType, String table) throws NwSysDBException {
        // Only the table part goes through ident, which lower-cases and checks it.
        return bdmType.getSchemaName() + "." + ident(table);
    }

    public static String ident(String table) throws NwSysDBException {
        // For example "Report_Executions" becomes "report_executions", while null, "" or
        // "my-table" fail with INVALID_TABLE_NAME.
        String name = table == null ? "" : table.toLowerCase();
        if (!name.matches("[a-z_][a-z0-9_]*")) {
            throw new NwSysDBException(NwSysDBException.ErrorCode.INVALID_TABLE_NAME, table);
        }
        return name;
    }

    /**
     * The audit companion of a table: the former versions of its rows.
     */
    public static String auditTable(String table) {
        return table + "_audit";
    }

    /**
     * Creates the schema and the table (and its audit companion) when not there yet.
     */
    public static void ensureTable(BdmType bdmType, String table) throws NwSysDBException {
        String name = qualified(bdmType, table);
        if (ENSURED.contains(name)) {
            return;
        }
        // Creation is serialised within this process; other processes are handled by the IF NOT
        // EXISTS clauses and the error codes below.
        synchronized (NwDbTables.class) {
            // Both tables share these columns, so COLUMNS can be selected from either of them.
            String columns = "nwheaderid text, nwnateid text not null default 'LIVE', nwtenantstripe text, "
                + "nwcreateddate timestamptz not null default now(), nwlastmodifieddate timestamptz not null default now(), "
                + "data jsonb not null default '{}'::jsonb";
            String audit = qualified(bdmType, auditTable(table));
            try (Connection connection = NwDbJDBCConnection.openJdbc(); Statement statement = connection.createStatement()) {
                connection.setAutoCommit(true);
                // The DDL below locks the table even when all exists, and waits for every open
                // transaction that wrote it; a look at the catalog takes no lock.
                try (PreparedStatement check = connection.prepareStatement(
                    "SELECT to_regclass(?) IS NOT NULL AND to_regclass(?) IS NOT NULL AND to_regclass(?) IS NOT NULL")) {
                    check.setString(1, name);
                    // The second name is the nwheaderid index created below.
                    check.setString(2, bdmType.getSchemaName() + "." + ident(table) + "_hdr");
                    check.setString(3, audit);
                    try (ResultSet present = check.executeQuery()) {
                        // When all three exist, the table is marked known and no DDL is run.
                        if (present.next() && present.getBoolean(1)) {
                            ENSURED.add(name);
                            return;
                        }
                    }
                }
                statement.execute("CREATE SCHEMA IF NOT EXISTS " + bdmType.getSchemaName());
                statement.execute("CREATE TABLE IF NOT EXISTS " + name + " (nwid text primary key, " + columns + ")");
                statement.execute("CREATE INDEX IF NOT EXISTS " + ident(table) + "_hdr ON " + name + " (nwheaderid)");
                statement.execute("CREATE TABLE IF NOT EXISTS " + audit + " (auditseq bigserial primary key, nwid text not null, " + columns + ")");
            } catch (SQLException ex) {
                // another process may have created it at the same moment
                if (!"23505".equals(ex.getSQLState()) && !"42P07".equals(ex.getSQLState())) {
                    // PostgreSQL's 23505 (unique violation) and 42P07 (duplicate table) are let
                    // through; any other error leaves the name unmarked, so the next call tries
                    // again.
                    throw new NwSysDBException(ex, NwSysDBException.ErrorCode.STATEMENT_FAILED, ex.getMessage());
                }
            }
            ENSURED.add(name);
        }
    }

    /**
     * The SQL of a document field: its system column, else its jsonb value (a dotted name walks
     * into sub-documents).
     */
    static String field(String name, List<Object> params) {
        // For example "Customer.Name" gives "(data -> ? -> ?)" with params Customer and Name,
        // while "nwId" gives nwid and adds no parameter.
        String column = SYSTEM_COLUMNS.get(name);
        if (column != null) {
            return column;
        }
        StringBuilder sql = new StringBuilder("data");
        for (String part : name.split("\\.")) {
            sql.append(" -> ?");
            params.add(part);
        }
        return "(" + sql + ")";
    }

    /**
     * The SQL condition of a filter document (empty or null: TRUE), its values added to params.
     */
    public static String filter(Document criteria, List<Object> params) throws NwSysDBException {
        if (criteria == null || criteria.isEmpty()) {
            return "TRUE";
        }
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, Object> entry : criteria.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // Each element must be a Document; an empty list gives TRUE for $and and for $or
            // alike.
            if ("$and".equals(key) || "$or".equals(key)) {
                List<String> subs = new ArrayList<>();
                for (Object sub : asList(value)) {
                    subs.add(filter((Document) sub, params));
                }
                parts.add(subs.isEmpty() ? "TRUE" : "(" + String.join("$and".equals(key) ? " AND " : " OR ", subs) + ")");
            } else if (key.startsWith("$ex_")) {
                parts.add(extended(key.substring(4), value, params));
            } else if (key.startsWith("$")) {
                throw new NwSysDBException(NwSysDBException.ErrorCode.INVALID_FILTER, key);
            } else if (value instanceof Document && !((Document) value).isEmpty()
                && ((Document) value).keySet().iterator().next().startsWith("$")) {
                // Only the first key decides that the document holds operators; each of its
                // entries becomes a condition, and all of them are ANDed with the field's other
                // parts.
                for (Map.Entry<String, Object> op : ((Document) value).entrySet()) {
                    parts.add(operator(key, op.getKey(), op.getValue(), params));
                }
            } else {
                // Any other value, a plain Document included, must equal the field.
                parts.add(operator(key, "$eq", value, params));
            }
        }
        // For example {"Status": {"$in": ["A","B"]}, "nwTenantStripe": "t1"} gives (((data -> ?) =
        // ?::jsonb OR (data -> ?) = ?::jsonb) AND nwtenantstripe = ?) with params Status, "A" as
        // JSON, Status, "B" as JSON, t1.
        return "(" + String.join(" AND ", parts) + ")";
    }

    /**
     * "$ex_Field:SubA|SubB": the field's sub-value SubA or SubB (or the field itself) equals the
     * value.
     */
    private static String extended(String spec, Object value, List<Object> params) throws NwSysDBException {
        // Only the first colon splits; for example "$ex_Address:Home|Work" with "X" matches when
        // Address, Address.Home or Address.Work equals "X" as JSON.
        String[] fieldAndSubs = spec.split(":", 2);
        List<String> alternatives = new ArrayList<>();
        alternatives.add(operator(fieldAndSubs[0], "$eq", value, params));
        if (fieldAndSubs.length > 1) {
            for (String sub : fieldAndSubs[1].split("\\|")) {
                alternatives.add(operator(fieldAndSubs[0] + "." + sub, "$eq", value, params));
            }
        }
        return "(" + String.join(" OR ", alternatives) + ")";
    }

    private static String operator(String name, String op, Object value, List<Object> params) throws NwSysDBException {
        // The field's own parameters are kept apart so they can be added once for each time the
        // field text appears in the condition.
        List<Object> fieldParams = new ArrayList<>();
        String field = field(name, fieldParams);
        boolean column = SYSTEM_COLUMNS.containsKey(name);
        boolean date = column && DATE_COLUMNS.contains(field);
        switch (op) {
            case "$eq":
                // On a column, null means SQL NULL; in the data it also matches a key that is
                // missing or holds JSON null.
                if (value == null) {
                    params.addAll(fieldParams);
                    if (column) {
                        return field + " IS NULL";
                    }
                    params.addAll(fieldParams);
                    return "(" + field + " IS NULL OR " + field + " = 'null'::jsonb)";
                }
                params.addAll(fieldParams);
                params.add(param(value, column, date));
                return field + " = " + placeholder(column, date);
            case "$ne": {
                params.addAll(fieldParams);
                // A non-null value also matches rows where the field is missing, since <> against
                // SQL NULL is never true.
                if (value == null && column) {
                    return field + " IS NOT NULL";
                }
                params.addAll(fieldParams);
                if (value == null) {
                    return "(" + field + " IS NOT NULL AND " + field + " <> 'null'::jsonb)";
                }
                params.add(param(value, column, date));
                return "(" + field + " IS NULL OR " + field + " <> " + placeholder(column, date) + ")";
            }
            // Each item is an $eq, so a null item becomes an IS NULL test; an empty list matches
            // nothing.
            case "$in": {
                List<String> alternatives = new ArrayList<>();
                for (Object item : asList(value)) {
                    alternatives.add(operator(name, "$eq", item, params));
                }
                return alternatives.isEmpty() ? "FALSE" : "(" + String.join(" OR ", alternatives) + ")";
            }
            case "$gt":
            case "$ge":
            case "$gte":
            case "$lt":
            case "$lte": {
                // $gt gives >, $ge and $gte give >=, $lt gives <, and $lte gives <=.
                String sqlOp = op.startsWith("$g") ? ">" : "<";
                if (op.endsWith("e")) {
                    sqlOp += "=";
                }
                if (column) {
                    params.addAll(fieldParams);
                    params.add(param(value, true, date));
                    return field + " " + sqlOp + " " + placeholder(true, date);
                }
                // jsonb orders numbers as numbers and strings as text; only values of the same
                // JSON type are compared
                params.addAll(fieldParams);
                // Numbers and booleans keep their JSON type; any other value is tested as a
                // string. For example {"Amount": {"$gt": 5}} gives (jsonb_typeof((data -> ?)) = ?
                // AND (data -> ?) > ?::jsonb) with params Amount, number, Amount, 5.
                params.add(value instanceof Number ? "number" : value instanceof Boolean ? "boolean" : "string");
                params.addAll(fieldParams);
                params.add(param(value, false, false));
                return "(jsonb_typeof(" + field + ") = ? AND " + field + " " + sqlOp + " ?::jsonb)";
            }
            case "$notempty": {
                // Any value but Boolean.FALSE, null and true included, asks for non-empty; FALSE
                // puts NOT before the test.
                boolean wanted = !(Boolean.FALSE.equals(value));
                params.addAll(fieldParams);
                String notEmpty;
                if (date) {
                    // A date column is empty only when it is NULL.
                    notEmpty = field + " IS NOT NULL";
                } else if (column) {
                    params.addAll(fieldParams);
                    // A text column is empty when it is NULL or ''.
                    notEmpty = "(" + field + " IS NOT NULL AND " + field + " <> '')";
                } else {
                    params.addAll(fieldParams);
                    // A data field is empty when it is missing or holds JSON null, "" or []; an
                    // empty object does not count as empty.
                    notEmpty = "(" + field + " IS NOT NULL AND " + field + " NOT IN ('null'::jsonb, '\"\"'::jsonb, '[]'::jsonb))";
                }
                return wanted ? notEmpty : "NOT " + notEmpty;
            }
            default:
                throw new NwSysDBException(NwSysDBException.ErrorCode.INVALID_FILTER, op);
        }
    }

    private static String placeholder(boolean column, boolean date) {
        return !column ? "?::jsonb" : date ? "?::timestamptz" : "?";
    }

    private static Object param(Object value, boolean column, boolean date) {
        if (!column) {
            // Data fields compare as jsonb, so the value is sent as its JSON text.
            return toJson(value);
        }
        if (date && value instanceof Date) {
            return new Timestamp(((Date) value).getTime());
        }
        return String.valueOf(value);
    }

    /**
     * Arrays and collections are both accepted; anything else is an INVALID_FILTER error naming
     * the value.
     */
    private static List<?> asList(Object value) throws NwSysDBException {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return List.of((Object[]) value);
        }
        throw new NwSysDBException(NwSysDBException.ErrorCode.INVALID_FILTER, String.valueOf(value));
    }

    /**
     * The JSON text of one value.
     */
    public static String toJson(Object value) {
        // For example "a" gives {"v": "a"} and then "a" with its quotes, and 5 gives 5: the result
        // is the text between the first colon and the closing brace.
        String json = new Document("v", value).toJson();
        return json.substring(json.indexOf(':') + 1, json.length() - 1).trim();
    }

    /**
     * ORDER BY of a sort list ("-Field" descending), empty for none.
     */
    public static String orderBy(List<String> sortOrder, List<Object> params) {
        if (sortOrder == null || sortOrder.isEmpty()) {
            return "";
        }
        List<String> keys = new ArrayList<>();
        for (String sort : sortOrder) {
            // A leading - means descending and a leading + is dropped; for example
            // ["-nwCreatedDate", "Name"] gives ORDER BY nwcreateddate DESC NULLS LAST, (data -> ?)
            // ASC NULLS FIRST with param Name.
            boolean descending = sort.startsWith("-");
            String name = descending || sort.startsWith("+") ? sort.substring(1) : sort;
            keys.add(field(name, params) + (descending ? " DESC NULLS LAST" : " ASC NULLS FIRST"));
        }
        return " ORDER BY " + String.join(", ", keys);
    }

    /**
     * The row (selected as COLUMNS) as a document: the data with the system fields.
     */
    public static Document readRow(ResultSet rs) throws SQLException {
        Document doc = new Document("nwId", rs.getString(1));
        Document data = Document.parse(rs.getString(7));
        // The nwid column wins over any nwId held in the data.
        data.remove("nwId");
        doc.putAll(data);
        // The system fields below are put after the data, so they replace data keys of the same
        // names; header and tenant are added only when their column is not NULL.
        if (rs.getString(2) != null) {
            doc.put("nwHeaderId", rs.getString(2));
        }
        doc.put("nwNateId", rs.getString(3));
        if (rs.getString(4) != null) {
            doc.put("nwTenantStripe", rs.getString(4));
        }
        doc.put("nwCreatedDate", isoDate(rs.getTimestamp(5)));
        doc.put("nwLastModifiedDate", isoDate(rs.getTimestamp(6)));
        return doc;
    }

    private static String isoDate(Timestamp timestamp) {
        // Dates are written as ISO text in UTC; a NULL column stays null.
        return timestamp == null ? null : NwDateUtils.toISODateTime(timestamp.toInstant().atZone(ZoneOffset.UTC));
    }

    public static void bind(PreparedStatement statement, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            // JDBC positions start at 1, so params.get(0) fills the first placeholder.
            statement.setObject(i + 1, params.get(i));
        }
    }
}
