package eelk.koguja.app.gui;

import eelk.koguja.lib.util.Util;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Date field: a text field in the program's date format (Util.getDateFormat)
 * with a button that drops down a calendar. The field may be empty.
 * Modify and focus events of the text field are passed on as events of this
 * widget.
 */
public class DatePickerCombo extends Composite
{
	final Text text;
	private final Button btnDrop;

	/**
	 * @param style style of the text field (SWT.BORDER)
	 */
	public DatePickerCombo(Composite parent, int style)
	{
		super(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		setLayout(layout);

		text = new Text(this, style | SWT.SINGLE);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		GC gc = new GC(text);
		data.widthHint = gc.textExtent(Util.dateToStr(new GregorianCalendar(2000, 11, 28).getTime()) + "  ").x;
		gc.dispose();
		text.setLayoutData(data);
		text.addListener(SWT.Modify, e -> notifyListeners(SWT.Modify, new Event()));
		text.addListener(SWT.FocusIn, e -> notifyListeners(SWT.FocusIn, new Event()));
		text.addListener(SWT.FocusOut, e -> notifyListeners(SWT.FocusOut, new Event()));

		btnDrop = new Button(this, SWT.ARROW | SWT.DOWN);
		btnDrop.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		btnDrop.addListener(SWT.Selection, e -> openCalendar());
	}

	public String getText()
	{
		return text.getText();
	}

	public void setText(String value)
	{
		text.setText(value);
	}

	/**
	 * Shows the date, or empties the field when the date is null.
	 */
	public void setDate(Date date)
	{
		text.setText(Util.dateToStr(date));
	}

	/**
	 * @return the date read leniently from the field (31.02 becomes 02.03), or
	 *         null when the field is empty or holds no date
	 */
	public Date getDate()
	{
		return parse(text.getText(), true);
	}

	/**
	 * @return the date in the field if it is a valid date, otherwise null
	 */
	public java.sql.Date getSqlDate()
	{
		return parse(text.getText(), false);
	}

	public void addModifyListener(ModifyListener listener)
	{
		addTypedListener(listener, SWT.Modify);
	}

	public void removeModifyListener(ModifyListener listener)
	{
		removeTypedListener(SWT.Modify, listener);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		text.setEnabled(enabled);
		btnDrop.setEnabled(enabled);
	}

	/**
	 * Reads one date in the program's date format; two-digit years are completed.
	 *
	 * @param lenient false: a date that does not exist (31.02) or trailing text gives null
	 */
	static java.sql.Date parse(String s, boolean lenient)
	{
		String value = Util.c(s);
		if (value == null)
			return null;
		DateFormat format = Util.getDateFormat();
		format.setLenient(lenient);
		ParsePosition pos = new ParsePosition(0);
		Date date = format.parse(value, pos);
		if (date == null || (!lenient && pos.getIndex() != value.length()))
			return null;
		return Util.dateYear2to4(date);
	}

	/**
	 * Drops down a calendar under the field. A day chosen in the calendar is
	 * put in the field; double click, Enter, Esc or a click elsewhere closes it.
	 */
	private void openCalendar()
	{
		final Shell popup = new Shell(getShell(), SWT.NO_TRIM | SWT.ON_TOP);
		popup.setLayout(new FillLayout());
		final DateTime calendar = new DateTime(popup, SWT.CALENDAR);
		Date date = getDate();
		if (date != null)
		{
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			calendar.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		}
		calendar.addListener(SWT.Selection, e -> setDate(
				new GregorianCalendar(calendar.getYear(), calendar.getMonth(), calendar.getDay()).getTime()));
		calendar.addListener(SWT.DefaultSelection, e -> popup.dispose());
		calendar.addListener(SWT.Traverse, e -> {
			if (e.detail == SWT.TRAVERSE_ESCAPE || e.detail == SWT.TRAVERSE_RETURN)
			{
				e.doit = false;
				popup.dispose();
			}
		});
		popup.addListener(SWT.Deactivate, e -> popup.dispose());
		popup.addListener(SWT.Dispose, e -> {
			if (!text.isDisposed())
				text.setFocus();
		});
		popup.pack();
		Point location = toDisplay(0, getSize().y);
		popup.setLocation(location);
		popup.open();
	}
}
