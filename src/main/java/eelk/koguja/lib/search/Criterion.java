package eelk.koguja.lib.search;

import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.Util;

import java.sql.Date;
import java.sql.Time;

/**
 * One typed field of a search expression. The expression keeps it by its system name; the value is turned into
 * text and back (getEncodedValue/setEncodedValue) so that a saved search restores the same value, and toString
 * gives the human-readable part of the search line.
 *
 * @param <T> value type: String, Integer, Float, Boolean, java.sql.Date or java.sql.Time
 */
public class Criterion<T>
{
    private final String systemName;
    private final String nameKey;
    private final Class<T> type;
    private T value;

    /**
     * @param systemName name under which the value is saved
     * @param nameKey Resources key of the human-readable name
     * @param type value type
     */
    public Criterion(String systemName, String nameKey, Class<T> type)
    {
        this(systemName, nameKey, type, null);
    }

    public Criterion(String systemName, String nameKey, Class<T> type, T value)
    {
        this.systemName = systemName;
        this.nameKey = nameKey;
        this.type = type;
        this.value = value;
    }

    public String getSystemName()
    {
        return systemName;
    }

    /**
     * @return human-readable name of the criterion
     */
    private String getName()
    {
        return Resources.getString(nameKey);
    }

    public T getValue()
    {
        return value;
    }

    public void setValue(T value)
    {
        this.value = value;
    }

    /**
     * @return the set value as text that setEncodedValue reads back, independent of the locale (java.sql.Date gives
     *         yyyy-mm-dd and java.sql.Time hh:mm:ss)
     */
    public String getEncodedValue()
    {
        // A value must be set first, because a null value throws NullPointerException.
        return value.toString();
    }

    /**
     * Sets the value from the text that getEncodedValue gave.
     *
     * @param encoded
     */
    public void setEncodedValue(String encoded)
    {
        Object decoded;
        if (type == String.class)
        {
            decoded = encoded;
        }
        else if (type == Integer.class)
        {
            // Text that is not an integer throws NumberFormatException.
            decoded = Integer.valueOf(encoded);
        }
        else if (type == Float.class)
        {
            decoded = Float.valueOf(encoded);
        }
        else if (type == Boolean.class)
        {
            // Any text other than "true", in any case, gives false and never an error.
            decoded = Boolean.valueOf(encoded);
        }
        else if (type == Date.class)
        {
            // Expects yyyy-mm-dd and throws IllegalArgumentException otherwise.
            decoded = Date.valueOf(encoded);
        }
        else
        {
            // Every type not handled above is read as java.sql.Time, so the text must be hh:mm:ss.
            decoded = Time.valueOf(encoded);
        }
        // The cast throws ClassCastException if the decoded value does not match the declared
        // type.
        value = type.cast(decoded);
    }

    /**
     * @param v value, not null
     * @return the value as shown to the user
     */
    protected String valueToString(T v)
    {
        if (v instanceof Date)
        {
            return Util.dateToStr((Date) v);
        }
        if (v instanceof Time)
        {
            return Util.timeToStr((Time) v);
        }
        return v.toString();
    }

    /**
     * @return for a set value "name: value", only the name for a true Boolean, or "" when there is nothing to show
     */
    @Override
    public String toString()
    {
        if (value instanceof Boolean)
        {
            // A false Boolean leaves the criterion out of the search line.
            return ((Boolean) value) ? getName() : "";
        }
        // If Util.c gives null, the criterion is also shown as "".
        String shown = value == null ? null : Util.c(valueToString(value));
        return shown == null ? "" : getName() + ": " + shown;
    }
}
