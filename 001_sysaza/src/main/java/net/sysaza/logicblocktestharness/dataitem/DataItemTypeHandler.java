/*
 * Builds the DataItem subclass that fits a type and sets its initial value, converting text where
 * needed. Checks run in order: an ArrayList value first, then string-based types, then
 * number-based types, then a switch on the remaining types.
 */
package net.sysaza.logicblocktestharness.dataitem;

import java.util.ArrayList;

import org.bson.Document;

public class DataItemTypeHandler {

	public static DataItem getDataItemFromType(DataItemType type) {
		return getDataItemFromType("[No Name]", type);
	}

	public static DataItem getDataItemFromType(String name, DataItemType type) {
		return getDataItemFromType(name, type, null);
	}

	public static DataItem getDataItemFromType(String name, DataItemType type, Object initialValue) {
		// Any ArrayList value yields a LookupDataItem whatever the type, because this check comes
		// first.
		if (initialValue instanceof ArrayList<?>) {
			LookupDataItem lookup = new LookupDataItem(name);
			lookup.setValue(initialValue);
			return lookup;
		} else if (StringBasedDataItem.isDataItemStringBased(type)) {
			StringBasedDataItem sbDi = new StringBasedDataItem(name, type);
			// A non-String value fails this cast with ClassCastException; null is stored as null.
			sbDi.setValue((String)initialValue);
			return sbDi;
		} else if (NumberBasedDataItem.isDataItemNumberBased(type)) {
			NumberBasedDataItem nbDi = new NumberBasedDataItem(name, type);
			if (initialValue instanceof String) {
				// Text such as "1.5" becomes 1.5; unparseable text throws NumberFormatException.
				nbDi.setValue(Double.parseDouble((String)initialValue));
			} else {
				nbDi.setValue((Number)initialValue);
			}
			return nbDi;
		}

		switch (type) {

			case ADDRESS:
				AddressDataItem address = new AddressDataItem(name);
				address.setValue((Document)initialValue);
				return address;

			case CURRENCY:
				CurrencyDataItem currency = new CurrencyDataItem(name);
				currency.setValue((Document)initialValue);
				return currency;

			case NAME:
				NameDataItem nameDi = new NameDataItem(name);
				nameDi.setValue((Document)initialValue);
				return nameDi;

			case TRUE_FALSE:
				TrueFalseDataItem truefalse = new TrueFalseDataItem(name);
				if (initialValue instanceof String) {
					// parseBoolean gives true only for "true" in any letter case and false for all
					// other text; a null value leaves the item unset.
					truefalse.setValue(Boolean.parseBoolean((String)initialValue));
				} else if (initialValue != null) {
					truefalse.setValue((Boolean)initialValue);
				}
				return truefalse;

			default:
				// Types with no handler, such as BINARY, become a TEXT item whose value is the
				// type name in brackets, e.g. "[binary]".
				StringBasedDataItem unsupported = new StringBasedDataItem(name, DataItemType.TEXT);
				unsupported.setValue("[" + type.getDataType() + "]");
				return unsupported;

		}
	}

	private DataItemTypeHandler() {}

}
