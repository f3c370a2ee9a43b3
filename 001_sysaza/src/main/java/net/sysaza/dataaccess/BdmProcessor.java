/*
 * Finds the store (BdmType) a table lives in and what its records hold. createBdmProcessor first
 * takes an entry from the setting Table.<name>, then from the nwtables.properties catalog loaded
 * once when the class loads. An entry reads "TYPE" or "TYPE,HeaderTable". Without an entry,
 * findStore asks information_schema which schema holds the table. getHeaderDetailTable and
 * getDetailSchemaList derive header/detail links from those same entries, and getDictItems lists
 * the distinct JSON keys stored in the table's data column.
 */
package net.sysaza.dataaccess;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwSysDBException;
import net.sysaza.nwdb.jdbc.NwDbJDBCConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbTables;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.bson.Document;

/**
 * What is known of a platform table: its store (the catalog nwtables.properties, a setting
 * Table.NAME, else the schema already holding it, else TENANT), its header and detail tables, and
 * the fields its records hold.
 */
public class BdmProcessor {

    /**
     * Filled once by the static block below; it stays empty when the resource is absent, and then
     * only settings and the schema lookup decide a table's store.
     */
    private static final Properties CATALOG = new Properties();

    static {
        // A missing resource is not an error; only a failed read stops the class from loading.
        try (InputStream in = BdmProcessor.class.getClassLoader().getResourceAsStream("nwtables.properties")) {
            if (in != null) {
                CATALOG.load(in);
            }
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot read nwtables.properties", ex);
        }
    }

    private final NwContext nwCtx;
    private final String table;
    private final BdmType bdmType;
    private final String headerTable;

    private BdmProcessor(NwContext nwCtx, String table, BdmType bdmType, String headerTable) {
        this.nwCtx = nwCtx;
        this.table = table;
        this.bdmType = bdmType;
        this.headerTable = headerTable;
    }

    /**
     * The setting overrides the catalog; null when neither names the table.
     */
    private static String entry(String table) {
        String entry = ConfigProperties.getProperty("Table." + table);
        return entry != null ? entry : CATALOG.getProperty(table);
    }

    public static BdmProcessor createBdmProcessor(NwContext nwCtx, String table) throws NwException {
        NwDbTables.ident(table);
        String entry = entry(table);
        if (entry != null) {
            // For example, "TENANTCORE, Orders" gives store TENANTCORE and header table Orders,
            // while "TENANT" gives no header; an unknown store name makes valueOf throw
            // IllegalArgumentException.
            String[] parts = entry.split(",");
            return new BdmProcessor(nwCtx, table, BdmType.valueOf(parts[0].trim()), parts.length > 1 ? parts[1].trim() : null);
        }
        return new BdmProcessor(nwCtx, table, findStore(table), null);
    }

    private static BdmType findStore(String table) throws NwSysDBException {
        try (Connection connection = NwDbJDBCConnection.openJdbc();
            PreparedStatement statement = connection.prepareStatement(
                "SELECT table_schema FROM information_schema.tables WHERE table_name = ? ORDER BY table_schema")) {
            // PostgreSQL keeps unquoted table names in lower case in information_schema, so the
            // name is lowered to match.
            statement.setString(1, table.toLowerCase());
            try (ResultSet rs = statement.executeQuery()) {
                // Schemas arrive in alphabetical order, and the first one that is also a BdmType
                // schema wins; rows for other schemas are passed over.
                while (rs.next()) {
                    for (BdmType type : BdmType.values()) {
                        if (type.getSchemaName().equals(rs.getString(1))) {
                            return type;
                        }
                    }
                }
            }
        } catch (SQLException ex) {
            throw new NwSysDBException(ex, NwSysDBException.ErrorCode.STATEMENT_FAILED, ex.getMessage());
        }
        // Also reached when no schema holds the table at all.
        return BdmType.TENANT;
    }

    public String getTable() {
        return table;
    }

    public BdmType getBdmType() {
        return bdmType;
    }

    /**
     * The header table of the header/detail set this table belongs to (itself for a header with
     * details), null when it belongs to none.
     */
    public String getHeaderDetailTable() {
        if (headerTable != null) {
            return headerTable;
        }
        // A table without its own header entry counts as a header when some entry names it as its
        // header.
        return getDetailSchemaList().isEmpty() ? null : table;
    }

    /**
     * The detail tables of this (header) table, in the catalog or the settings.
     */
    public List<String> getDetailSchemaList() {
        List<String> details = new ArrayList<>();
        // The candidates are the catalog keys plus each setting name with its "Table." prefix (6
        // characters) cut off; the set merges names found in both. Example: a setting
        // Table.OrderLines=TENANT,Orders makes OrderLines a detail of Orders.
        Set<String> names = new TreeSet<>(CATALOG.stringPropertyNames());
        ConfigProperties.getPropertyNames().stream().filter(name -> name.startsWith("Table.")).forEach(name -> names.add(name.substring(6)));
        for (String name : names) {
            // Each name is resolved through entry again, so a setting overrides the catalog here
            // too.
            String[] parts = entry(name).split(",");
            if (parts.length > 1 && parts[1].trim().equals(table)) {
                details.add(name);
            }
        }
        details.sort(null);
        return details;
    }

    /**
     * The fields the table's records hold, each as {DataItemName}.
     */
    public Map<String, Document> getDictItems() {
        Map<String, Document> items = new LinkedHashMap<>();
        try {
            NwDbTables.ensureTable(bdmType, table);
        } catch (NwSysDBException ex) {
            throw new NwRuntimeException(ex, NwSysDBException.ErrorCode.STATEMENT_FAILED, ex.getMessage());
        }
        try (NwDbConnection conn = NwDbConnection.getUncachedConnection(nwCtx, bdmType);
            PreparedStatement statement = ((NwDbJDBCConnection) conn).getDbConnection().prepareStatement(
            "SELECT DISTINCT jsonb_object_keys(data) FROM " + NwDbTables.qualified(bdmType, table) + " ORDER BY 1")) {
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    items.put(rs.getString(1), new Document("DataItemName", rs.getString(1)));
                }
            }
        } catch (SQLException | NwSysDBException ex) {
            // Database failures are rethrown unchecked, so getDictItems declares no checked
            // exception.
            throw new NwRuntimeException(ex, NwSysDBException.ErrorCode.STATEMENT_FAILED, ex.getMessage());
        }
        return items;
    }
}
