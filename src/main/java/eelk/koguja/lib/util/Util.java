package eelk.koguja.lib.util;

import java.io.File;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers for converting between form strings, numbers and dates.
 */
public class Util
{
    /**
     * If year string has two digits, then only this number of years into past can be specified for that year. For
     * example if minimal is 95 then you can specify dates up to 1995 and it will work even in 2050.
     */
    public static final int TWO_TO_FOUR_DIGITS_MINIMUM = 95;
    
	/**
	 * The patterns are anchored only at the end, so text before the date still matches.
	 */
	static final Pattern pattern1 = Pattern.compile("(\\d{4})[\\.\\-\\/](\\d{2})[\\.\\-\\/](\\d{2})$");
	static final Pattern pattern2 = Pattern.compile("(\\d{2})[\\.\\-\\/](\\d{2})[\\.\\-\\/](\\d{4})$");
	static final Pattern pattern3 = Pattern.compile("(\\d{4})[\\.\\-\\/](\\d{2})$");
	static final Pattern pattern4 = Pattern.compile("(\\d{2})[\\.\\-\\/](\\d{4})$");
	static final Pattern pattern5 = Pattern.compile("(\\d{4})$");
	static final Pattern pattern6 = Pattern.compile("-(\\d{2})-$");
	
    /**
     * Trims. Null, empty or blank input gives null, so callers use this as a blank test.
     */
    public static String c(String s)
    {
        if (s == null)
        {
            return null;
        }
        else
        {
            if (s.trim().length() == 0)
            {
                return (null);
            }
            else
            {
                return (s.trim());
            }
        }
    }

    /**
     * Take the string that comes from MetaField, trims it and adds % chars to start and end of it.
     *
     * @param s : a string from MetaField;
     * @return : extended and trimmed string
     */
    public static String metaToDb(String s)
    {
        if (s == null)
        {
            return null;
        }
        // * and ? become the SQL LIKE wildcards % and _. Unquoted input is wrapped in %: "ann*"
        // gives "%ann%%". Quoted input has its quotes stripped: "\"ann*\"" gives "ann%".
        String searchString = d(s).replace('*', '%');
        searchString = searchString.replace('?', '_');
        if (searchString.startsWith("\"") && searchString.endsWith("\""))
        {
            searchString = searchString.substring(1, searchString.length() - 1);
        }
        else
        {
            searchString = "%" + searchString + "%";
        }

        return (searchString);
    }

    /**
     * Trims String s and if s is null then returns empty String.
     *
     * @param s
     * @return
     */
    public static String d(String s)
    {
        return (s == null ? "" : s.trim());
    }

    /**
     * Display boolean value e.g. when displaying data in grids.
     *
     * @param b
     * @return
     */
    public static boolean d(Boolean b)
    {
        // Null counts as false.
        return b != null && b == true;
    }

    /**
     * Display int value
     *
     * @param i: an int object;
     * @return : If i is null, "" else String.valueOf(i)
     */
    public static String dInt(Integer i)
    {
        return (i == null ? "" : String.valueOf(i));
    }

    /**
     * Convert String to Integer so that if s is an empty string, then result is null.
     *
     * @param s : String;
     * @return : Integer.
     */
    public static Integer i(String s)
    {
        // Blank or non-numeric text gives null instead of throwing. "12 " gives 12.
        String t = c(s);
        if (t == null)
        {
            return (null);
        }
        else
        {
            try
            {
                return (Integer.valueOf(t));
            }
            catch (NumberFormatException e)
            {
                return (null);
            }
        }
    }

    /**
     * Replaces all "," with "." in String s and then converts it to Float.
     *
     * @param s
     * @return
     */
    public static Float strToFloat(String s)
    {
        String t = c(s);
        if (t == null)
        {
            return (null);
        }
        else
        {
            // Accepts a decimal comma: "1,5" gives 1.5.
            t = t.replace(",", ".");
            try
            {
                return (Float.valueOf(t));
            }
            catch (NumberFormatException e)
            {
                return (null);
            }
        }
    }

    /**
     * If parameter s is null, then return empty string, else convert to string.
     *
     * @param s
     * @return
     */
    public static String floatToStr(Float s)
    {
        return (s == null ? "" : String.valueOf(s));
    }

    /**
     * Input is not trimmed: " 1" fails to parse and gives null.
     */
    public static BigDecimal strToBigDecimal(String s)
    {
        BigDecimal result = null;

        if (s == null)
        {
            return null;
        }
        try
        {
            result = new BigDecimal(s);
        }
        catch (NumberFormatException ex)
        {
            return null;
        }
        return result;
    }

    public static String bigDecimalToStr(BigDecimal d)
    {
        if (d == null)
        {
            return ("");
        }
        else
        {
            return String.valueOf(d);
        }
    }

    /**
     * Returns simple one-line date format
     *
     * @return DateFormat
     */
    public static DateFormat getDateFormat()
    {
        // Medium style in the JVM default locale, so which input parses depends on that locale.
        return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
    }

    public static DateFormat getTimeFormat()
    {
        return DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
    }

    /**
     * Convert Date to String
     *
     * @param date Date to be converted.
     * @return Date String.
     */
    public static String dateToStr(Date date)
    {
        DateFormat format = Util.getDateFormat();
        return date == null ? "" : format.format(date);

    }

    /**
     * Convert String to Date
     *
     * @param s
     * @return Date or null
     */
    public static Date strToDate(String s)
    {
        DateFormat format = Util.getDateFormat();
        try
        {
            // DateFormat.parse reads only a leading date, so trailing text is ignored. Two-digit
            // years are then moved into a four-digit century.
            return s == null || s.equals("") ? null : Util.dateYear2to4(new java.sql.Date(format.parse(s).getTime()));
        }
        catch (ParseException e)
        {
            // nothing to do here
        }
        return null;
    }
    
    /**
     * Convert String to String (for database query) using "LIKE". SQL where part construction.
     *
     * @param s eg. 2006 - 01 - 01.
     * @return Start and end date joined with %, a year, or null
     */
    public static String strToDateMore(String s)
    {
    	// Builds a LIKE pattern "start%end" with both ends in yyyy-mm-dd, or returns a bare year.
    	// The first matching pattern wins. Example: "2006-02-30" gives "2006-02-28%2006-02-28".
    	DateFormat format = Util.getDateFormat();
    	String result = null;
    	String start = null;
    	String end = null; 
    	if (s == null || s.equals(""))
            return null;
    	
    	try
    	{
    		Calendar cal = Calendar.getInstance();
    		int lastday = 0;
    		
    		// date yyyy mm dd
    		Matcher m = pattern1.matcher(s);
    		if (m.find())
    		{
    			start = end = m.group(1) + "-" + m.group(2) + "-" ;
    			// Calendar months are 0-based. Setting day 1 first keeps the month from rolling
    			// over before its length is read.
    			cal.set(Integer.valueOf(m.group(1)), Integer.valueOf(m.group(2)) - 1,1);
    			cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
    			lastday=cal.get(Calendar.DATE);
    			// check if day value is bigger than month's biggest value
    			// if it is then set it equal to last month's day
    			if (lastday < Integer.valueOf(m.group(3)))
    			{
    				start = start + "" + lastday;
    				end = end + "" + lastday;
    			} else
    			{
    				// eg. dd=23 <= 30
    				start = start + m.group(3);
    				end = end + m.group(3);				
    			}
    			return start + "%" + end; 
    		}
    		
    		// date dd mm yyyy
    		m = pattern2.matcher(s);
    		if (m.find())
    		{
    			start = end = m.group(3) + "-" + m.group(2) + "-" ;
    			cal.set(Integer.valueOf(m.group(3)), Integer.valueOf(m.group(2)) - 1,1);
    			cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
    			lastday=cal.get(Calendar.DATE);
    			// check if day value is bigger than month's biggest value
    			// if it is then set it equal to last month's day
    			if (lastday < Integer.valueOf(m.group(1)))
    			{
    				start = start + "" + lastday;
    				end = end + "" + lastday;
    			} else
    			{
    				// eg. dd=23 <= 30
    				start = start + m.group(1);
    				end = end + m.group(1);				
    			}
    			return start + "%" + end; 
    		}
    		
    		// date yyyy mm
    		m = pattern3.matcher(s);
    		if (m.find())
    		{
    			// A month alone covers the whole month: "2008-02" gives "2008-02-01%2008-02-29".
    			start = m.group(1) + "-" + m.group(2) + "-" + "01";
    			end = m.group(1) + "-" + m.group(2) + "-";
    			cal.set(Integer.valueOf(m.group(1)), Integer.valueOf(m.group(2)) - 1,1);
    			cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
    			lastday=cal.get(Calendar.DATE);
    			end = end + "" + lastday;
    			return start + "%" + end; 
    		}
    		
    		// date mm yyyy
    		m = pattern4.matcher(s);
    		if (m.find())
    		{
    			start = m.group(2) + "-" + m.group(1) + "-" + "01";
    			end = m.group(2) + "-" + m.group(1) + "-";
    			cal.set(Integer.valueOf(m.group(2)), Integer.valueOf(m.group(1)) - 1,1);
    			cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
    			lastday=cal.get(Calendar.DATE);
    			end = end + "" + lastday;
    			return start + "%" + end; 
    		}
    		
    		// search year
    		m = pattern4.matcher(s);
    		if (m.find())
    		{
    			start = m.group(1) + "-01-01";
    			end = m.group(1) + "-12-31";
    			return start + "%" + end; 
    		}
    		
    		// year only
    		m = pattern5.matcher(s);
    		if (m.find())
    		{
    			// A year alone is returned as is, for example "2006", not as a range.
    			result = m.group(1);
    			return result;
    		}
    	}
    	catch (Exception e)
    	{
    		// nothing to do here
    	}
    	return null;
    }

    public static String timeToStr(Date time)
    {
        if (time == null)
        {
            return "";
        }

        DateFormat format = Util.getTimeFormat();
        return format.format(time);
    }

    /**
     * Convert String to Date
     *
     * @param s
     * @return Date or null
     */
    public static Date strToTime(String s)
    {
        // Blank input gives null. Otherwise it parses with the short time style of the default
        // locale.
        if (Util.c(s) == null)
        {
            return null;
        }
        DateFormat format = Util.getTimeFormat();
        try
        {
            return new Time(format.parse(s).getTime());
        }
        catch (ParseException e)
        {
            // nothing to do here
        }
        return null;
    }

    public static java.sql.Date strToSqlDate(String s)
    {
        Date date = Util.strToDate(s);
        return date == null ? null : new java.sql.Date(date.getTime());
    }

    public static Time strToSqlTime(String s)
    {
        Date time = Util.strToTime(s);
        return time == null ? null : new Time(time.getTime());
    }

    /**
     * Converts date rendered as 2-digits for year to 4-digits for year.
     *
     * @param date Date to convert.
     * @return Original date where 2-digits for year have been converted to 4-digits.
     */
    public static java.sql.Date dateYear2to4(Date date)
    {
        if (date == null)
        {
            return null;
        }
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        // For dates prior to the year 100 decimal digits will not be displayed.
        if (cal.get(Calendar.YEAR) < 100)
        {
            // Only years below 100 change. Each pass adds 100 until the year reaches current year
            // minus 95. If the current year is 2050, year 96 becomes 1996 and year 40 becomes
            // 2040.
            while (cal.get(Calendar.YEAR) < (Calendar.getInstance().get(Calendar.YEAR) - TWO_TO_FOUR_DIGITS_MINIMUM))
            {
                cal.add(Calendar.YEAR, 100);
            }
        }
        return new java.sql.Date(cal.getTime().getTime());
    }

    /**
     * Calculates age in whole years.
     *
     * @param birthdate
     * @param deathdate
     * @return Yield the result as number of years. Return -1 in case of failure.
     */
    public static int age(Date birthdate, Date deathdate)
    {
        // A null birthdate or a birth after death gives -1. A null deathdate means now.
        if ((birthdate == null) || (deathdate != null && birthdate.after(deathdate)))
        {
            return -1;
        }
        Calendar birth = Calendar.getInstance();
        birth.setTime(birthdate);
        Calendar death = Calendar.getInstance();
        // death day is now, if unspecified
        if (deathdate != null)
        {
            death.setTime(deathdate);
        }
        // Calculate age in whole years.
        int yearDiff = death.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        // Subtracts a year if the birthday has not come yet in the final year. Born 2000-06-10 and
        // measured on 2010-06-09, the result is 9.
        birth.add(Calendar.YEAR, yearDiff);
        if (birth.after(death))
        {
            yearDiff--;
        }
        return yearDiff;
    }

    /**
     * Creates and returns set of string values from given param
     * @param strings
     * @return 
     */
    public static Set<String> createStringSet(String... strings)
    {
        // Duplicates collapse and the argument order is lost.
        return new HashSet<String>(Arrays.asList(strings));
    }
    
    /**
     * Converts set to string, separated by ","
     *
     * @param set
     * @return
     */
    public static String setToStr(Set<?> set)
    {
        if ((set == null) || (set.size() == 0))
        {
            return "";
        }
        StringBuilder s = new StringBuilder();
        Iterator<?> i = set.iterator();
        Object o;
        while (i.hasNext())
        {
            o = i.next();
            s.append(o).append(",");
        }
        // Removes the trailing comma: a set of a and b gives "a,b" in the set's iteration order.
        s.setLength(s.length() - 1);
        return s.toString();
    }

    /**
     * Load resource that is found relative to this class.
     *
     * @param path
     * @return
     */
    public static URL getResource(String path)
    {
        if (path == null || path.trim().length() == 0)
        {
            return null;
        }
        // Tries the class path first, then a path relative to the working directory. A nonexistent
        // file still gives a URL. Null comes back only for a blank path or when the URL cannot be
        // built.
        URL url = Util.class.getClassLoader().getResource(path);
        if (url == null)
        {
            try
            {
                url = new File(path).toURI().toURL();
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }
        }
        return url;
    }

    /**
     * Returns 0 if c1 and c2 are equal. Returns -1 if c1 smaller than c2 or c1 is null. Returns 1 if c1 greater than c2
     * or c2 is null.
     *
     * @param c1
     * @param c2
     * @return
     * @see Comparable
     */
    public static <T> int compare(Comparable<T> c1, T c2)
    {
        // Nulls sort before any value.
        if (c1 == null && c2 == null)
        {
            return 0;
        }
        else if (c1 == null)
        {
            return -1;
        }
        else if (c2 == null)
        {
            return 1;
        }
        return c1.compareTo(c2);
    }

    /**
     * Checks if elements are equal and returns true if they are equal and false otherwise. Two null elements are also
     * equal.
     *
     * @param <T>
     * @param e1 : element 1;
     * @param e2 : element 2;
     * @return : boolean.
     */
    public static <T> boolean equals(T e1, T e2)
    {
        if (e1 == null && e2 == null)
        {
            return true;
        }
        if (e1 == null)
        {
            return false;
        } 
        if (e2 == null)
        {
            return false;
        }
        return e1.equals(e2);
    }

    public static String blnToStr(Boolean b)
    {
        if (b == null)
        {
            return "";
        }
        // The text comes from the Gen.true and Gen.false resources.
        return b ? Resources.getGenString("true") : Resources.getGenString("false");
    }

    /**
     * Appends count nulls. Nothing is added when count is 0 or less.
     */
    public static void fill(Collection<?> c, int count)
    {
        for (int i = 0; i < count; ++i)
        {
            c.add(null);
        }
    }
    
    /**
     * Returns base file name without extension.
     *
     * @param path Absolute path.
     * @return Base file name without extension.
     */
    public static String getBaseFilename(String path)
    {
        if (Util.c(path) == null)
        {
            return null;
        }
        String fileName = new File(path).getName();
        // Only the last extension is cut: "a.tar.gz" gives "a.tar", and ".profile" gives "".
        int pos = fileName.lastIndexOf(".");
        if (pos > -1)
        {
            fileName = fileName.substring(0, pos);
        }
        return fileName;
    }

    public static java.sql.Date timeStampToSqlDate(Timestamp value)
    {
        if(value == null)
        {
            return null;
        }
        return new java.sql.Date(value.getTime());
    }
}
