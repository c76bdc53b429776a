package eelk.koguja.app.gui;

import java.util.Date;

import org.eclipse.swt.SWT;

/**
 * Fills a default date into the "from" field of a search date range when the
 * user clicks into that field while it is empty. A field left alone stays empty
 * and does not limit the search.
 */
public class FillDtpc
{
	/**
	 * @param dtpc        the date range
	 * @param defaultDate the date to fill in
	 */
	public FillDtpc(final FuzzyDatePickerSearch dtpc, final Date defaultDate)
	{
		dtpc.from.text.addListener(SWT.MouseDown, e -> {
			if (dtpc.from.getText().length() == 0)
				dtpc.from.setDate(defaultDate);
		});
	}
}
