/*
 * Holds an address as a BSON Document and shows its AddressFull entry, an empty string if that
 * entry is missing, or "null" when no value is set.
 */
package net.sysaza.logicblocktestharness.dataitem;

import org.bson.Document;

public class AddressDataItem extends DataItem<Document> {

	public static final String ADDRESS_FULL = "AddressFull";

	public AddressDataItem(String name) {
		super(name, DataItemType.ADDRESS);
	}

	@Override
	public String getDisplayValue() {
		if (this.dataItemValue == null) {
			return "null";
		} else {
			return this.dataItemValue.get(ADDRESS_FULL, "");
		}
	}

}
