package eelk.koguja.app.gui;

import eelk.koguja.lib.util.Util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.widgets.Composite;

/**
 * Date field that also takes a partly known date: a year ("1950"), a month
 * ("05.1950") or a range of two such values or dates ("1950 - 1952"). Such a
 * value is a period: {@link #getSqlDate()} gives its first day and
 * {@link #getSqlFuzzyDate()} its last day; for one exact date the latter is null.
 */
public class FuzzyDatePickerCombo extends DatePickerCombo
{
	private static final Pattern YEAR = Pattern.compile("(\\d{4})");
	private static final Pattern MONTH = Pattern.compile("(\\d{1,2})\\.(\\d{4})");
	private static final String RANGE_SEPARATOR = " - ";

	public FuzzyDatePickerCombo(Composite parent, int style)
	{
		super(parent, style);
	}

	/**
	 * Sets the last day of the period that starts at the date shown.
	 *
	 * @param fuzzyEnd last day, or null for an exact date
	 */
	public void setFuzzyDate(Date fuzzyEnd)
	{
		setText(format(getSqlDate(), fuzzyEnd));
	}

	/**
	 * @return first day of the period read leniently, or null
	 */
	@Override
	public Date getDate()
	{
		java.sql.Date[] period = parsePeriod(getText(), true);
		return period == null ? null : period[0];
	}

	/**
	 * @return first day of the period, or null when the field is empty or not valid
	 */
	@Override
	public java.sql.Date getSqlDate()
	{
		java.sql.Date[] period = parsePeriod(getText(), false);
		return period == null ? null : period[0];
	}

	/**
	 * @return last day of the period, or null when the field holds one exact date or is not valid
	 */
	public java.sql.Date getSqlFuzzyDate()
	{
		java.sql.Date[] period = parsePeriod(getText(), false);
		return period == null ? null : period[1];
	}

	/**
	 * @return {first day, last day or null} or null when the text holds no period
	 */
	private static java.sql.Date[] parsePeriod(String s, boolean lenient)
	{
		String value = Util.c(s);
		if (value == null)
			return null;
		String[] parts = value.split("\\s+-\\s+");
		if (parts.length > 2)
			return null;
		java.sql.Date[] first = parsePart(parts[0], lenient);
		if (first == null || parts.length == 1)
			return first;
		java.sql.Date[] last = parsePart(parts[1], lenient);
		if (last == null)
			return null;
		return new java.sql.Date[] { first[0], last[1] != null ? last[1] : last[0] };
	}

	private static java.sql.Date[] parsePart(String s, boolean lenient)
	{
		Matcher m = YEAR.matcher(s);
		if (m.matches())
		{
			int year = Integer.parseInt(m.group(1));
			return new java.sql.Date[] { sqlDate(year, 0, 1), sqlDate(year, 11, 31) };
		}
		m = MONTH.matcher(s);
		if (m.matches())
		{
			int month = Integer.parseInt(m.group(1)) - 1;
			int year = Integer.parseInt(m.group(2));
			if (month < 0 || month > 11)
				return null;
			Calendar end = new GregorianCalendar(year, month, 1);
			end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
			return new java.sql.Date[] { sqlDate(year, month, 1), new java.sql.Date(end.getTimeInMillis()) };
		}
		java.sql.Date date = parse(s, lenient);
		return date == null ? null : new java.sql.Date[] { date, null };
	}

	private static java.sql.Date sqlDate(int year, int month, int day)
	{
		return new java.sql.Date(new GregorianCalendar(year, month, day).getTimeInMillis());
	}

	/**
	 * Text of a period: a year, a month, one date or "date - date".
	 */
	private static String format(Date start, Date end)
	{
		if (start == null)
			return "";
		if (end == null)
			return Util.dateToStr(start);
		Calendar s = Calendar.getInstance();
		s.setTime(start);
		Calendar e = Calendar.getInstance();
		e.setTime(end);
		if (s.get(Calendar.DAY_OF_MONTH) == 1 && s.get(Calendar.YEAR) == e.get(Calendar.YEAR))
		{
			if (s.get(Calendar.MONTH) == 0 && e.get(Calendar.MONTH) == 11 && e.get(Calendar.DAY_OF_MONTH) == 31)
				return String.valueOf(s.get(Calendar.YEAR));
			if (s.get(Calendar.MONTH) == e.get(Calendar.MONTH)
					&& e.get(Calendar.DAY_OF_MONTH) == e.getActualMaximum(Calendar.DAY_OF_MONTH))
				return String.format("%02d.%d", s.get(Calendar.MONTH) + 1, s.get(Calendar.YEAR));
		}
		return Util.dateToStr(start) + RANGE_SEPARATOR + Util.dateToStr(end);
	}
}
