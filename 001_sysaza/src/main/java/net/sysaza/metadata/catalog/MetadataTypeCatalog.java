/*
 * Reads the metadata types from the MetadataTypes setting, or from its built-in default of two
 * types, and builds one MetadataTypeInfo per well-formed entry. Each call parses the setting again
 * into a fresh list, and a single shared catalog is handed out through getCatalog.
 */
package net.sysaza.metadata.catalog;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.context.NwBasicContext;
import net.sysaza.utilities.ConfigProperties;

/**
 * The metadata types, from the setting MetadataTypes: "PluralName:Table:UniqueKey" entries
 * separated by ";".
 */
public class MetadataTypeCatalog {

    private static final MetadataTypeCatalog CATALOG = new MetadataTypeCatalog();

    public static MetadataTypeCatalog getCatalog() {
        return CATALOG;
    }

    public List<MetadataTypeInfo> getAllMetadataTypes(NwBasicContext context) {
        List<MetadataTypeInfo> types = new ArrayList<>();
        String setting = ConfigProperties.getProperty(String.class, "MetadataTypes",
            "Applications:Applications:ApplicationName;Logic Blocks:LogicBlocks:LogicBlock");
        // For example, "Logic Blocks:LogicBlocks:LogicBlock" gives plural name "Logic Blocks",
        // table "LogicBlocks" and unique key "LogicBlock".
        for (String entry : setting.split(";")) {
            String[] parts = entry.trim().split(":");
            // Entries without exactly three parts are skipped, and so are empty ones.
            if (parts.length == 3) {
                types.add(new MetadataTypeInfo(parts[0].trim(), parts[1].trim(), parts[2].trim()));
            }
        }
        return types;
    }
}
