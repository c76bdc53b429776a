package eelk.koguja.lib.util;

import java.util.Date;

/**
 * Source of the current date.
 */
public interface DateProvider
{
    /**
     * @return current date, null if it cannot be found out
     */
    public Date getDate();
}
