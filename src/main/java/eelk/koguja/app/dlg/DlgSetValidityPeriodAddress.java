/*
 * Asks for the start and end of an address's validity in a resizable OK/Cancel dialog holding a
 * VValidityPeriod view, which getView returns once createDialogArea has run. The view keeps the
 * two dates in fields: refresh puts them into the date pickers, and collect checks the pickers and
 * stores them back. OK closes the dialog only when collect accepts both dates.
 */
package eelk.koguja.app.dlg;

import eelk.koguja.app.gui.DatePickerCombo;
import eelk.koguja.app.util.util.GuiUtil;
import eelk.koguja.app.view.View;
import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.Util;

import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Aadressi kehtivusaja (alates, kuni) küsimine.
 */
public class DlgSetValidityPeriodAddress extends OKCancelDialog {

	private VValidityPeriod vwValidityPeriod;

	public DlgSetValidityPeriodAddress(Shell parentShell) {
		super(parentShell);
	}

	public VValidityPeriod getView() {
		return vwValidityPeriod;
	}

	@Override
	public Control createContents(Composite parent) {
		Control panel = super.createContents(parent);
		getShell().setText(Resources.getString("DlgSetValidityPeriodAddress"));
		return panel;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite panel = (Composite) super.createDialogArea(parent);
		vwValidityPeriod = new VValidityPeriod(panel);
		vwValidityPeriod.setLayoutData(new GridData(GridData.FILL_BOTH));
		return panel;
	}

	@Override
	protected void okPressed() {
		// When collect refuses a date, it has already told the user and focused the field, so the
		// dialog just stays open.
		if (getView().collect())
			super.okPressed();
	}

	/**
	 * Kehtivusaja alguse ja lõpu väljad. Väärtused jäävad alles ka pärast
	 * dialoogi sulgemist.
	 */
	public static class VValidityPeriod extends View {

		/**
		 * Dates last set or last accepted by collect; a refused collect leaves them unchanged, and
		 * either may be null.
		 */
		private Date validFrom;
		private Date validTo;

		private DatePickerCombo dpcValidFrom;
		private DatePickerCombo dpcValidTo;

		public VValidityPeriod(Composite parent) {
			super(parent);
		}

		public Date getValidFrom() {
			return validFrom;
		}

		public void setValidFrom(Date value) {
			validFrom = value;
		}

		public Date getValidTo() {
			return validTo;
		}

		public void setValidTo(Date value) {
			validTo = value;
		}

		/**
		 * Pushes the stored dates into the pickers, which exist only after initControls has run.
		 */
		public void refresh() {
			dpcValidFrom.setDate(validFrom);
			dpcValidTo.setDate(validTo);
		}

		/**
		 * Reads the dates from the fields.
		 *
		 * @return false (after telling the user) if a date is invalid or the period ends before it starts
		 */
		public boolean collect() {
			// getSqlDate parses strictly, so a day that does not exist, such as 31.02, or text
			// after the date gives null. A null while Util.c of the text is not null therefore
			// means text that failed to parse.
			Date from = dpcValidFrom.getSqlDate();
			if (from == null && Util.c(dpcValidFrom.getText()) != null) {
				GuiUtil.informationDialog(getShell(), "Err.DlgSetValidityPeriodAddress.InvalidDate");
				dpcValidFrom.setFocus();
				return false;
			}
			Date to = dpcValidTo.getSqlDate();
			if (to == null && Util.c(dpcValidTo.getText()) != null) {
				GuiUtil.informationDialog(getShell(), "Err.DlgSetValidityPeriodAddress.InvalidDate");
				dpcValidTo.setFocus();
				return false;
			}
			// after is strict, so a one-day period passes: from 10 May with to 1 May is refused,
			// while the same day in both fields is accepted.
			if (from != null && to != null && from.after(to)) {
				GuiUtil.informationDialog(getShell(), "Err.DlgSetValidityPeriodAddress.Period");
				dpcValidTo.setFocus();
				return false;
			}
			validFrom = from;
			validTo = to;
			return true;
		}

		@Override
		protected void initControls() {
			// Two columns: each row is a label followed by its date picker, which stretches with
			// the width.
			setLayout(new GridLayout(2, false));

			Label lblValidFrom = new Label(this, SWT.NONE);
			lblValidFrom.setText(Resources.getString("DlgSetValidityPeriodAddress.lblValidFrom"));
			dpcValidFrom = new DatePickerCombo(this, SWT.BORDER);
			dpcValidFrom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			Label lblValidTo = new Label(this, SWT.NONE);
			lblValidTo.setText(Resources.getString("DlgSetValidityPeriodAddress.lblValidTo"));
			dpcValidTo = new DatePickerCombo(this, SWT.BORDER);
			dpcValidTo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		}
	}
}
