package net.sysaza.metadata.framework;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.metadata.catalog.MetadataTypeInfo;
import net.sysaza.metadata.catalog.MetadataTypeCatalog;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

/**
 * Reads metadata objects: the record of a metadata type (from the catalog) by its unique key, in
 * the context's lifecycle, mapped onto the type's class.
 */
public class MetadataService {

    private static final MetadataService FETCHING_SERVICE = new MetadataService();

    public static MetadataService getFetchingService() {
        return FETCHING_SERVICE;
    }

    /**
     * The object of that class (the metadata type whose unique key is named like the class, such
     * as LogicBlock for LogicBlocks) with that name, or null when there is none.
     */
    public <T> T findObjectByName(NwContext nwCtx, Class<T> type, String name) throws NwException {
        for (MetadataTypeInfo info : MetadataTypeCatalog.getCatalog().getAllMetadataTypes(nwCtx)) {
            if (info.getUniqueKey().equals(type.getSimpleName()) || info.getTableName().equals(type.getSimpleName() + "s")) {
                try (MetadataQuery query = new MetadataQuery()) {
                    query.loadSingleData(nwCtx, nwCtx.getLifecycle(), info.getTableName(), info.getUniqueKey(), name, BdmType.TENANTCORE, null);
                    if (query.hasNext()) {
                        return NwDataUtils.documentToObject(type, query.getNextDocument());
                    }
                }
                return null;
            }
        }
        return null;
    }
}
