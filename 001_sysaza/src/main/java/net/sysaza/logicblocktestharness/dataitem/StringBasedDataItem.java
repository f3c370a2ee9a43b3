/*
 * Holds a String for the types listed below and shows it unchanged, or "null" when unset.
 */
package net.sysaza.logicblocktestharness.dataitem;

import java.util.Arrays;
import java.util.List;

public class StringBasedDataItem extends DataItem<String> {

	/**
	 * DataItemTypeHandler checks this list after the ArrayList test but before the number list and
	 * its switch, so each type listed here is built as a String item, including TABLE_LOOKUP.
	 */
	private static final List<DataItemType> STRING_BASED_DATA_ITEMS =
			Arrays.asList(DataItemType.COLOR, 
						  DataItemType.DATE, 
						  DataItemType.DATE_TIME, 
						  DataItemType.EMAIL, 
						  DataItemType.ID, 
						  DataItemType.LINK, 
						  DataItemType.PHONE, 
						  DataItemType.TABLE_LOOKUP, 
						  DataItemType.TEXT, 
						  DataItemType.TEXT_AREA, 
						  DataItemType.TEXT_EDITOR);

	public StringBasedDataItem(String name, DataItemType type) {
		super(name, type);
	}

	public static boolean isDataItemStringBased(DataItemType type) {
		return STRING_BASED_DATA_ITEMS.contains(type);
	}

	@Override
	public String getDisplayValue() {
		if (this.dataItemValue == null) {
			return "null";
		} else  {
			return this.dataItemValue;
		}
	}

}
