package eelk.koguja.lib.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Estonian kroon (EEK) and euro (EUR). Estonia changed to the euro on 1 January 2011 at 15.6466 EEK = 1 EUR.
 */
public class Currencies
{
    /**
     * Kroons in one euro.
     */
    private static final BigDecimal EEK_PER_EUR = new BigDecimal("15.6466");
    private static final String EUR_SYMBOL = "\u20ac";
    private static final String EEK_SYMBOL = "kr";

    /**
     * Returns true if the amounts of the date are in euros, i.e. the date is 1 January 2011 or later. No date means
     * today.
     *
     * @param date Date or null.
     */
    public static boolean isEuroDate(Date date)
    {
        if (date == null)
        {
            return true;
        }
        Calendar changeover = new GregorianCalendar(2011, Calendar.JANUARY, 1);
        return !date.before(changeover.getTime());
    }

    /**
     * Converts an amount in kroons to euros, rounded to cents.
     *
     * @param amount Amount in kroons or null.
     * @return Amount in euros, null if amount is null.
     */
    public static BigDecimal getEekInEur(BigDecimal amount)
    {
        if (amount == null)
        {
            return null;
        }
        return amount.divide(EEK_PER_EUR, 2, RoundingMode.HALF_UP);
    }

    /**
     * Returns the currency symbol of the amounts of the date: euro from 1 January 2011, kroon before.
     *
     * @param date Date or null (today).
     */
    public static String getCurrencySymbol(Date date)
    {
        return isEuroDate(date) ? EUR_SYMBOL : EEK_SYMBOL;
    }
}
