/*
 * Holds a Number for the NUMBER and TIME types and shows it with its toString, or "null" when
 * unset.
 */
package net.sysaza.logicblocktestharness.dataitem;

import java.util.Arrays;
import java.util.List;

public class NumberBasedDataItem extends DataItem<Number> {

	/**
	 * DataItemTypeHandler uses this list to route a type to this class, and it checks the list
	 * before its switch, so a type added here skips its switch case.
	 */
	private static final List<DataItemType> NUMBER_BASED_DATA_ITEMS =
			Arrays.asList(DataItemType.NUMBER, DataItemType.TIME);

	public NumberBasedDataItem(String name, DataItemType type) {
		super(name, type);
	}

	public static boolean isDataItemNumberBased(DataItemType type) {
		return NUMBER_BASED_DATA_ITEMS.contains(type);
	}

	@Override
	public String getDisplayValue() {
		if (this.dataItemValue == null) {
			return "null";
		} else  {
			return this.dataItemValue.toString();
		}
	}

}
