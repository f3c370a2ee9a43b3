/*
 * Holds a Boolean for TRUE_FALSE items and shows it as "true" or "false", or "null" when unset.
 */
package net.sysaza.logicblocktestharness.dataitem;

public class TrueFalseDataItem extends DataItem<Boolean> {

	public TrueFalseDataItem(String name) {
		super(name, DataItemType.TRUE_FALSE);
	}

	@Override
	public String getDisplayValue() {
		if (this.dataItemValue == null) {
			return "null";
		} else {
			return this.dataItemValue.toString();
		}
	}

}
