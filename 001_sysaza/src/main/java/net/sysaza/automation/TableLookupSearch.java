package net.sysaza.automation;

import net.sysaza.dataaccess.TableSchemaUtils;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.utilities.DataItemUtilities;
import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A class to handle searches involving a target table for another table lookup.
 */
public class TableLookupSearch {
    private final NwContext nwCtx;

    /**
     * Constructor
     * @param nwCtx The NwContext.
     */
    public TableLookupSearch(NwContext nwCtx) {
        this.nwCtx = nwCtx;
    }

    /**
     * Returns the matched record in the related table.
     * @param dataItemName The data item search field.
     * @param searchValue The search value.
     * @return The document matching the search value for the table at the end of the chain of lookups of
     *         tables. This document can be null.
     * @throws NwException If errors encountered during processing.
     */
    public @Nullable Document search(String dataItemName, String searchValue) throws NwException {
        Document primaryDataItem;
        String dataItemType;
        String primarySearchField;
        String relatedTableName;
        primaryDataItem = DataItemUtilities.readDataItem(nwCtx, dataItemName, nwCtx.getLifecycle());

        // Follows the chain of table lookups until the field reached is not itself a table lookup.
        // The loop has no other exit, so the chain must end.
        do {
            // Read before the field's own item replaces primaryDataItem, so after the loop this
            // names the table that holds primarySearchField.
            relatedTableName = primaryDataItem.getString("RelatedTableSchema");
            primarySearchField = primaryDataItem.getString("RelatedSchemaField");

            // A lookup with no related field targets the table's LookupField.
            if (primarySearchField == null || primarySearchField.isEmpty()) {
                Document tableDoc = TableSchemaUtils.readTable(nwCtx, relatedTableName);
                primarySearchField = tableDoc.getString("LookupField");
            }

            primaryDataItem = DataItemUtilities.readDataItem(nwCtx, primarySearchField, nwCtx.getLifecycle());
            dataItemType = primaryDataItem.getString("DataItemType");
        } while (DataItemType.TableLookup.getValue().equals(dataItemType));

        // For example, a Name field Customer gives "$ex_Customer:NameNameInverted". Address fields
        // use ":AddressFull" and other types use the bare field name.
        String searchField = buildQueryKey(dataItemType, primarySearchField);

        Document query = new Document().append(searchField, searchValue);
        // No sort order is set, so when several records match, which one comes first is not fixed
        // by this code. Returns null when none match.
        NateRecord resultRecord =
            NateService.getService().
                createFetchOperation(nwCtx,
                    new FetchSpecification.Builder()
                        .setTable(relatedTableName)
                        .setFilterCriteria(query)
                        .build()).
                findFirst()
                .orElse(null);
        return resultRecord == null ? null : resultRecord.getDataDocument();
    }

    /**
     * Returns a field query key from a data item type and the primary search field.
     * @param dataItemType The data item type.
     * @param primarySearchField the primary search field.
     * @return The query key to be used for performing lookups.
     */
    private static String buildQueryKey(String dataItemType, String primarySearchField) {
        String queryField;

        if (DataItemType.Name.getValue().equals(dataItemType)) {
            queryField = "$ex_" + primarySearchField + ":NameNameInverted";
        } else if (DataItemType.Address.getValue().equals(dataItemType)) {
            queryField = "$ex_" + primarySearchField + ":AddressFull";
        } else {
            queryField = primarySearchField;
        }

        return queryField;
    }
}
