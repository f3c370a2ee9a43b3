package net.sysaza.dataaccess.utilities;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.exceptions.NwSysDataAccessException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Reading data item definitions (the DataItems table, keyed by DataItem).
 */
public final class DataItemUtilities {

    public static final String DATA_ITEMS_TABLE = "DataItems";

    private DataItemUtilities() {
    }

    /**
     * The data item of that name in the lifecycle (one of the lifecycle, else one of none); a
     * missing item or a failed read throws.
     */
    public static Document readDataItem(NwContext nwCtx, String dataItemName, String lifecycle) throws NwSysDataAccessException {
        try (MetadataQuery query = new MetadataQuery()) {
            query.loadSingleData(nwCtx, lifecycle, DATA_ITEMS_TABLE, "DataItem", dataItemName, BdmType.TENANTCORE, null);
            if (query.hasNext()) {
                return query.getNextDocument();
            }
        } catch (NwException ex) {
            throw new NwSysDataAccessException(ex, true, NwSysDataAccessException.ErrorCode.ERROR_QUERYING_FROM_TABLE,
                                               DATA_ITEMS_TABLE, dataItemName);
        }
        throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.ERROR_QUERYING_FROM_TABLE, DATA_ITEMS_TABLE, dataItemName);
    }
}
