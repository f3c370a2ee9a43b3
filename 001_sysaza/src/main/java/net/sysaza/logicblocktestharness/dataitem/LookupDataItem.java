/*
 * Holds a lookup value of any kind and shows it as text, with an empty ArrayList shown as "[ ]"
 * and no value as "null".
 */
package net.sysaza.logicblocktestharness.dataitem;

import java.util.ArrayList;

public class LookupDataItem extends DataItem<Object> {

	public LookupDataItem(String name) {
		super(name, DataItemType.LOOKUP);
	}

	@Override
	public String getDisplayValue() {
		if (this.dataItemValue == null) {
			return "null";
		} else if (this.dataItemValue instanceof ArrayList && ((ArrayList<?>)this.dataItemValue).isEmpty()) {
			return "[ ]";
		} else {
			return this.dataItemValue.toString();
		}
	}

}
