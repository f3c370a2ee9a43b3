/*
 * Holds a currency as a BSON Document and formats it for display as a decimal amount followed by
 * its currency code.
 */
package net.sysaza.logicblocktestharness.dataitem;

import net.sysaza.dataaccess.logicblocks.LogicBlockDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class CurrencyDataItem extends DataItem<Document> {

	public static final String CURRENCY_VALUE = "CurrencyValue";
	public static final String CURRENCY_DECIMALS = "CurrencyDecimals";
	public static final String CURRENCY_CODE = "CurrencyCode";

	public CurrencyDataItem(String name) {
		super(name, DataItemType.CURRENCY);
	}

	@Override
	public String getDisplayValue() {
		if (this.dataItemValue == null) {
			return "null";
		} else {
			try {
				Document currency = LogicBlockDataUtils.convertToCurrencyType(this.dataItemValue);
				int decimals = currency.getInteger(CURRENCY_DECIMALS);
				// The stored value is a whole count of the smallest unit, so 12345 with 2 decimals
				// gives 123.45, which "%.2f" renders with two fraction digits before a space and
				// the code.
				double amount = ((double)currency.getLong(CURRENCY_VALUE).longValue()) / Math.pow(10.0, decimals);
				String variableFormat = "%." + decimals + "f";
				return String.format(variableFormat, amount) + " " + currency.get(CURRENCY_CODE, "");
			} catch (NwException nwEx) {
				// When conversion throws NwException, the raw Document's text is shown instead.
				return this.dataItemValue.toString();
			}
		}
	}

}
