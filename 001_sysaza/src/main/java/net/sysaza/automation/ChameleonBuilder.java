/*
 * Builds a NwChameleonObject, which describes how a field is shown, from the field's data item
 * record. buildChameleon reads the record through a per-instance cache keyed by field name and
 * lifecycle. It copies the record's lookup, type, precision, number-format and duration settings
 * onto the object. Last, setChameleonTypeAheadFieldName reads those values back to decide the
 * type-ahead field name and the final lookup flag. When the record is read, getDataItemRecord
 * first strips a prefix and a suffix from the name.
 */
package net.sysaza.automation;

import java.util.HashMap;
import java.util.Map;

import net.sysaza.dataaccess.utilities.DataItemUtilities;
import net.sysaza.metadata.dataitemtypes.NwChameleonObject;
import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.metadata.listlookups.ListLookupType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Builds the {@link NwChameleonObject} that describes the chameleon display for a field.
 */
public class ChameleonBuilder {

	private final NwContext nwCtx;
	private final String lifecycle;

	/** Since the same data item may be used by many test steps, cache data item records. */
	private final Map<String, Document> dataItemCache = new HashMap<>();

	/**
	 * A null or empty lifecycle is passed on as is and only resolved to the zone's base lifecycle
	 * when a record is read.
	 */
	public ChameleonBuilder(NwContext nwCtx, String lifecycle) {
		this.nwCtx = nwCtx;
		this.lifecycle = lifecycle;
	}

	public NwChameleonObject buildChameleon(String fieldName) throws NwException {
		NwChameleonObject chameleonObject = new NwChameleonObject();
		Document dataItem = getCachedDataItem(fieldName);
		String lookupType = dataItem.getString("LookupType");
		String lookupName = dataItem.getString("LookupName");
		boolean isLookup = StringUtils.isNotEmpty(lookupName);
		ListLookupType listLookupType;

		// An explicit LookupType wins, and valueOf throws IllegalArgumentException if it matches
		// no constant. Otherwise a non-empty LookupName defaults to Single, and a data item with
		// neither gets null.
		if (lookupType != null) {
			// Lookup type set explicitly on the data item
			listLookupType = ListLookupType.valueOf(lookupType);
		} else if (isLookup) {
			listLookupType = ListLookupType.Single;
		} else {
			listLookupType = null;
		}

		chameleonObject.setLookupType(listLookupType);
		chameleonObject.setLookup(isLookup);
		chameleonObject.setLookupName(lookupName);
		chameleonObject.setDataItemName(dataItem.getString("DataItem"));
		chameleonObject.setDataItemType(DataItemType.getEnum(dataItem.getString("DataItemType")));
		chameleonObject.setTableLookupRelatedField(dataItem.getString("RelatedSchemaField"));
		chameleonObject.setTableLookupRelatedSchema(dataItem.getString("RelatedTableSchema"));
		chameleonObject.setDataPrecision(dataItem.getInteger("DataPrecision"));
		chameleonObject.setDisplayPrecision(dataItem.getInteger("DisplayPrecision"));
		// Absent boolean flags default to false; absent integer settings come back as null from
		// getInteger.
		chameleonObject.setNumberCommaSeparated(dataItem.getBoolean("NumberCommaSeparated", false));
		chameleonObject.setNumberPercent(dataItem.getBoolean("NumberPercent", false));
		chameleonObject.setFieldFormat(dataItem.getString("FieldFormat"));
		chameleonObject.setTimeAsDuration(dataItem.getBoolean("TimeAsDuration", false));
		chameleonObject.setDurationDecimalPrecision(dataItem.getInteger("DurationDecimalPrecision"));
		chameleonObject.setDurationRoundingStrategy(dataItem.getString("DurationRoundingStrategy"));
		chameleonObject.setDurationLowestPrecision(dataItem.getString("DurationLowestPrecision"));
		chameleonObject.setDurationHighestPrecision(dataItem.getString("DurationHighestPrecision"));
		chameleonObject.setAllowNegativeDuration(dataItem.getBoolean("AllowNegativeDuration", false));

		// Must run after the type and related schema/field are set, because it reads them and may
		// turn off the lookup flag set above.
		setChameleonTypeAheadFieldName(chameleonObject, fieldName);
		return chameleonObject;
	}

	private Document getCachedDataItem(String dataItemName) throws NwException {
		// The key uses the name before stripping, so "Grid$Amount" and "Amount" are cached
		// separately even though both read the "Amount" record.
		String cacheKey = dataItemName + '/' + lifecycle;

		try {
			// computeIfAbsent's function cannot throw a checked exception, so NwException is
			// wrapped here and unwrapped below. When the read throws, HashMap stores no entry, so
			// a later call retries the read.
			return dataItemCache.computeIfAbsent(cacheKey, key -> {
				try {
					return getDataItemRecord(nwCtx, dataItemName, lifecycle);
				} catch (NwException ex) {
					throw new WrappedNwException(ex);
				}
			});
		} catch (WrappedNwException ex) {
			throw ex.getCause();
		}
	}

	static Document getDataItemRecord(NwContext nwCtx, String dataItemName, String lifecycle) throws NwException {
		// Drop any prefix up to and including '$'
		int dollarIndex = dataItemName.indexOf('$');
		// Only a '$' after the first character counts. Example: "Grid$Amount_2" becomes "Amount_2"
		// here and "Amount" after the underscore step; "$Amount" is left unchanged.
		if (dollarIndex > 0) {
			dataItemName = dataItemName.substring(dollarIndex + 1);
		}
		// Drop any suffix starting at '_'
		int underscoreIndex = dataItemName.indexOf('_');
		if (underscoreIndex > 0) {
			dataItemName = dataItemName.substring(0, underscoreIndex);
		}
		// An empty lifecycle falls back to the base lifecycle of the context's zone.
		return DataItemUtilities.readDataItem(nwCtx, dataItemName, StringUtils.isEmpty(lifecycle) ? nwCtx.getZoneData().getBaseLife() : lifecycle);
	}

	private static void setChameleonTypeAheadFieldName(NwChameleonObject chameleon, String typeAheadFieldName) {
		// A chameleon may have RelatedSchemaField/TableLookupRelatedField even if it is not a
		// TableLookup, so the type-ahead field name is only cleared when none of them are present.
		if (chameleon.getDataItemType() != DataItemType.TableLookup && chameleon.getTableLookupRelatedSchema() == null && chameleon.getTableLookupRelatedField() == null) {
			chameleon.setTypeAheadFieldName(null);
		} else {
			chameleon.setLookup(false);
			if (chameleon.getDataItemType() == DataItemType.Text) {
				chameleon.setTypeAheadFieldName(chameleon.getDataItemName());
			} else if (chameleon.getDataItemType() == DataItemType.TableLookup) {
				chameleon.setTypeAheadFieldName(typeAheadFieldName);
			}
		}
	}

	/**
	 * Carries a checked NwException through the cache lambda; getCause narrows the type so
	 * getCachedDataItem can rethrow the original without a cast.
	 */
	private static class WrappedNwException extends RuntimeException {
		WrappedNwException(NwException exception) {
			super(exception);
		}

		@Override
		public synchronized NwException getCause() {
			return (NwException) super.getCause();
		}
	}
}
