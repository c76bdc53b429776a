package eelk.koguja.app.gui;

import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Date range of a search: two date fields "from - to". Each field also takes a
 * year, a month or a range (see {@link FuzzyDatePickerCombo}); the range starts
 * at the first day of the "from" field and ends at the last day of the "to"
 * field. The caller sets a GridLayout on this composite (its three children
 * are the from field, the "-" label and the to field).
 */
public class FuzzyDatePickerSearch extends Composite
{
	final FuzzyDatePickerCombo from;
	private final FuzzyDatePickerCombo to;

	/**
	 * @param style style of the date fields (SWT.BORDER)
	 */
	public FuzzyDatePickerSearch(Composite parent, int style)
	{
		super(parent, SWT.NONE);
		from = new FuzzyDatePickerCombo(this, style);
		from.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Label line = new Label(this, SWT.NONE);
		line.setText("-");
		to = new FuzzyDatePickerCombo(this, style);
		to.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	/**
	 * @param date start of the range shown in the "from" field, or null
	 */
	public void setDate(Date date)
	{
		from.setDate(date);
	}

	/**
	 * @param date end of the range shown in the "to" field, or null
	 */
	public void setFuzzyDate(Date date)
	{
		to.setDate(date);
	}

	/**
	 * @return start of the range, or null
	 */
	public java.sql.Date getSqlDate()
	{
		return from.getSqlDate();
	}

	/**
	 * @return end of the range, or null
	 */
	public java.sql.Date getSqlFuzzyDate()
	{
		java.sql.Date end = to.getSqlFuzzyDate();
		return end != null ? end : to.getSqlDate();
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		from.setEnabled(enabled);
		to.setEnabled(enabled);
	}
}
