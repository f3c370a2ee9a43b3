package net.sysaza.dataaccess;

import net.sysaza.dataaccess.exceptions.NwSysDataAccessException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Reading table definitions (the TableSchemas table, keyed by TableSchema).
 */
public final class TableSchemaUtils {

    public static final String TABLE_SCHEMAS_TABLE = "TableSchemas";

    private TableSchemaUtils() {
    }

    /**
     * The definition of the table in the context's lifecycle; a missing one is an error.
     */
    public static Document readTable(NwContext nwCtx, String table) throws NwException {
        try (MetadataQuery query = new MetadataQuery()) {
            query.loadSingleData(nwCtx, nwCtx.getLifecycle(), TABLE_SCHEMAS_TABLE, "TableSchema", table, BdmType.TENANTCORE, null);
            if (query.hasNext()) {
                return query.getNextDocument();
            }
        }
        throw new NwSysDataAccessException(
            NwSysDataAccessException.ErrorCode.ERROR_QUERYING_FROM_TABLE, TABLE_SCHEMAS_TABLE, table);
    }
}
