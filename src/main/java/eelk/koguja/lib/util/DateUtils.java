package eelk.koguja.lib.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtils
{
    /**
     * Returns the year of the date.
     *
     * @param date Date.
     * @return Year, e.g. 2011.
     */
    public static int getYear(Date date)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.YEAR);
    }
}
