/*
 * Holds a name as a BSON Document and shows its NameNameInverted entry, an empty string if that
 * entry is missing, or "null" when no value is set.
 */
package net.sysaza.logicblocktestharness.dataitem;

import org.bson.Document;

public class NameDataItem extends DataItem<Document> {

	public static final String NAME_NAME_INV = "NameNameInverted";

	public NameDataItem(String name) {
		super(name, DataItemType.NAME);
	}

	@Override
	public String getDisplayValue() {
		if (this.dataItemValue == null) {
			return "null";
		} else {
			return this.dataItemValue.get(NAME_NAME_INV, "");
		}
	}

}
