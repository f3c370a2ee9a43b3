/*
 * Collects the parts of a read on one platform table through chained setters, and in build turns
 * them into a NwDbQueryStatement that writes a parameterised SELECT when it is run on a
 * connection. The SQL text is appended in a fixed order (filter, tenant, Nate container, sort,
 * page, lock). Each placeholder's value is added to one params list in that same order, which
 * query binds by position. query prepares the statement and hands it to a NwDbJdbcResultSet, which
 * then owns it.
 */
package net.sysaza.nwdb.nwdbimpl;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.NwSysDBException;
import net.sysaza.nwdb.jdbc.NwDbJDBCConnection;
import net.sysaza.utilities.data.NwDataFieldType;

import org.bson.Document;

/**
 * Builds a query on one platform table. Unless told otherwise it sees the context tenant's rows
 * (and rows of no tenant) and the live rows plus those of the context's Nate container.
 */
public class NwDbQueryStatementLowLevelBuilder {

    private final NwContext nwCtx;
    private final String table;
    private final BdmType bdmType;
    private Document filterCriteria;
    private Map<String, NwDataFieldType> fieldTypeMap;
    private List<String> fields;
    private List<String> sortOrder;
    private Paging paging;
    private boolean streamMode;
    private boolean forUpdate;
    private boolean skipTenancy;
    private boolean skipNateProcessing;
    private boolean audit;

    public NwDbQueryStatementLowLevelBuilder(NwContext nwCtx, Map.Entry<String, BdmType> tableEntry) {
        this.nwCtx = nwCtx;
        this.table = tableEntry.getKey();
        this.bdmType = tableEntry.getValue();
    }

    public NwDbQueryStatementLowLevelBuilder setFilterCriteria(Document filterCriteria) {
        this.filterCriteria = filterCriteria;
        return this;
    }

    /**
     * Only rows of this nwId.
     */
    public NwDbQueryStatementLowLevelBuilder setNwIdFilterCriteria(String nwId) {
        this.filterCriteria = new Document("nwId", nwId);
        return this;
    }

    /**
     * The types of the filtered fields; values are compared by their own JSON type, so this is
     * kept for the callers' record only.
     */
    public NwDbQueryStatementLowLevelBuilder setFieldTypeMap(Map<String, NwDataFieldType> fieldTypeMap) {
        this.fieldTypeMap = fieldTypeMap;
        return this;
    }

    public NwDbQueryStatementLowLevelBuilder setFields(List<String> fields) {
        this.fields = fields;
        return this;
    }

    public NwDbQueryStatementLowLevelBuilder setSortOrder(List<String> sortOrder) {
        this.sortOrder = sortOrder;
        return this;
    }

    public NwDbQueryStatementLowLevelBuilder setPaging(Paging paging) {
        this.paging = paging;
        return this;
    }

    /**
     * Rows are fetched from the database as they are read rather than all at once.
     */
    public NwDbQueryStatementLowLevelBuilder setStreamMode(boolean streamMode) {
        this.streamMode = streamMode;
        return this;
    }

    /**
     * Locks the rows read until the transaction ends.
     */
    public NwDbQueryStatementLowLevelBuilder setForUpdate(boolean forUpdate) {
        this.forUpdate = forUpdate;
        return this;
    }

    public NwDbQueryStatementLowLevelBuilder setSkipTenancy(boolean skipTenancy) {
        this.skipTenancy = skipTenancy;
        return this;
    }

    /**
     * Rows of every Nate container, not only live ones and the context's.
     */
    public NwDbQueryStatementLowLevelBuilder setSkipNateProcessing(boolean skipNateProcessing) {
        this.skipNateProcessing = skipNateProcessing;
        return this;
    }

    /**
     * Reads the former versions of the rows (the audit companion table).
     */
    public NwDbQueryStatementLowLevelBuilder setIsAudit(boolean audit) {
        this.audit = audit;
        return this;
    }

    public NwDbQueryStatement build() {
        // The statement reads this builder's fields when it is run, not when build is called, so
        // setters called later change what it queries; the table is created on first use before
        // the SQL is made.
        return connection -> {
            NwDbTables.ensureTable(bdmType, table);
            List<Object> params = new ArrayList<>();
            StringBuilder sql = new StringBuilder("SELECT ").append(NwDbTables.COLUMNS).append(" FROM ")
                .append(NwDbTables.qualified(bdmType, audit ? NwDbTables.auditTable(table) : table))
                .append(" WHERE ").append(NwDbTables.filter(filterCriteria, params));
            // Rows of another tenant are left out; rows with no tenant stay visible to every
            // tenant.
            if (!skipTenancy) {
                sql.append(" AND (nwtenantstripe = ? OR nwtenantstripe IS NULL)");
                params.add(nwCtx.getTenant());
            }
            if (!skipNateProcessing) {
                sql.append(" AND (nwnateid = ? OR nwnateid = ?)");
                params.add(NwDbTables.LIVE);
                // Without a Nate container both placeholders get LIVE, so only live rows match.
                params.add(nwCtx.hasNateContainer() ? nwCtx.getNateId() : NwDbTables.LIVE);
            }
            // Sort fields inside the jsonb data add their own parameters, so this must come after
            // the tenant and Nate values have been added.
            sql.append(NwDbTables.orderBy(sortOrder, params));
            if (paging != null) {
                // A limit of zero or less writes no LIMIT, and a negative offset becomes 0; for
                // example Paging(10, -5) gives LIMIT 10 OFFSET 0.
                if (paging.getLimit() > 0) {
                    sql.append(" LIMIT ").append(paging.getLimit());
                }
                sql.append(" OFFSET ").append(Math.max(0, paging.getOffset()));
            }
            if (forUpdate) {
                sql.append(" FOR UPDATE");
            }
            return query(connection, sql.toString(), params, fields, streamMode);
        };
    }

    /**
     * The connection must be a NwDbJDBCConnection. On success the returned result set owns the
     * statement and the caller must close it. On failure the statement is closed here, a failing
     * close is attached as suppressed, and the SQL error is rethrown as STATEMENT_FAILED.
     */
    static NwDbJdbcResultSet query(NwDbConnection connection, String sql, List<Object> params, List<String> fields,
        boolean streamMode) throws NwSysDBException {
        PreparedStatement statement = null;
        try {
            statement = ((NwDbJDBCConnection) connection).getDbConnection().prepareStatement(sql);
            if (streamMode) {
                // A JDBC fetch size is a hint to the driver to get rows 500 at a time instead of
                // all at once.
                statement.setFetchSize(500);
            }
            NwDbTables.bind(statement, params);
            return new NwDbJdbcResultSet(statement, fields);
        } catch (SQLException ex) {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException closeEx) {
                    ex.addSuppressed(closeEx);
                }
            }
            throw new NwSysDBException(ex, NwSysDBException.ErrorCode.STATEMENT_FAILED, ex.getMessage());
        }
    }
}
