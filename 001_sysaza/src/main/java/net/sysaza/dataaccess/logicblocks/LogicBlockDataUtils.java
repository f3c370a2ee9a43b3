package net.sysaza.dataaccess.logicblocks;

import java.math.BigDecimal;
import java.util.Map;

import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.bson.Document;

/**
 * Conversions of logic block data values.
 */
public class LogicBlockDataUtils {

    private LogicBlockDataUtils() {
    }

    /**
     * A currency value as {CurrencyValue: Long (the amount scaled by 10^decimals), CurrencyDecimals:
     * Integer, CurrencyCode}. Takes such a document (its numbers in any form) or a plain amount,
     * which keeps the decimals it is written with and has no code.
     */
    public static Document convertToCurrencyType(Object value) throws NwException {
        try {
            if (value instanceof Map) {
                Map<?, ?> map = (Map<?, ?>) value;
                Object amount = map.get("CurrencyValue");
                Object decimals = map.get("CurrencyDecimals");
                Object code = map.get("CurrencyCode");
                return new Document("CurrencyValue", new BigDecimal(amount.toString().trim()).longValueExact())
                    .append("CurrencyDecimals", decimals == null ? 0 : new BigDecimal(decimals.toString().trim()).intValueExact())
                    .append("CurrencyCode", code == null ? null : code.toString());
            }
            BigDecimal amount = new BigDecimal(value.toString().trim());
            int decimals = Math.max(0, amount.scale());
            return new Document("CurrencyValue", amount.movePointRight(decimals).longValueExact())
                .append("CurrencyDecimals", decimals)
                .append("CurrencyCode", null);
        } catch (RuntimeException ex) {
            throw new NwSysDataUtilsException(ex, NwSysDataUtilsException.ErrorCode.CONVERSION_FAILED, String.valueOf(value));
        }
    }
}
