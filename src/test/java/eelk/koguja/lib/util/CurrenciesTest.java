/*
 * Checks the fixed kroon-to-euro conversion and the date from which the euro symbol is shown.
 */
package eelk.koguja.lib.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

class CurrenciesTest
{
    @Test
    void kroonsBecomeEurosAt15_6466()
    {
        // BigDecimal equality includes scale, so the result must carry exactly two decimals. For
        // example, 1000 / 15.6466 = 63.911… rounds to 63.91.
        assertEquals(new BigDecimal("1.00"), Currencies.getEekInEur(new BigDecimal("15.6466")));
        assertEquals(new BigDecimal("63.91"), Currencies.getEekInEur(new BigDecimal("1000")));
    }

    @Test
    void euroFromFirstJanuary2011()
    {
        assertEquals("kr", Currencies.getCurrencySymbol(new GregorianCalendar(2010, Calendar.DECEMBER, 31).getTime()));
        assertEquals("\u20ac", Currencies.getCurrencySymbol(new GregorianCalendar(2011, Calendar.JANUARY, 1).getTime()));
        // A missing date gives the euro symbol.
        assertEquals("\u20ac", Currencies.getCurrencySymbol(null));
    }
}
