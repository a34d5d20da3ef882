/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.entity.format;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class FormatFactory {
    /**
     * Currency: the number grouped by thousands with the user's separators, keeping the scale of
     * the value it is given.
     */
    private static final IFormat CURRENCY = userFormat -> value -> {
        NumberFormatObject nf = userFormat.getNumberFormat();
        BigDecimal number = new BigDecimal(value.toString());
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ROOT);
        symbols.setDecimalSeparator(nf.getDecimalPoint());
        symbols.setGroupingSeparator(nf.getNumSeparator());
        DecimalFormat format = new DecimalFormat("#,##0", symbols);
        format.setMinimumFractionDigits(Math.max(0, number.scale()));
        format.setMaximumFractionDigits(Math.max(0, number.scale()));
        return format.format(number);
    };

    public static IFormat get(FormatTypes type) {
        return type == FormatTypes.Currency ? CURRENCY : null;
    }
}
