/*
 * Dialog base that lists the persons who share an address and lets the user choose between
 * changing only this person's address or every listed person's. Subclasses pass a resource key
 * prefix, which sets the title and the texts below it. Callers set the address text and the
 * persons before the dialog is created. After OK, isAll() reports the choice.
 */
package eelk.koguja.app.dlg;

import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.util.Resources;

import java.text.MessageFormat;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Näitab isikuid, kes aadressi kasutavad, ja küsib, kas muudatus tehakse ainult
 * isiku aadressil või kõigil aadressi isikutel. Tekstid tulevad võtmetest
 * prefix, prefix.lblPersons, prefix.rdbThisPerson ja prefix.rdbAll.
 */
public abstract class DlgAddressPersons extends OKCancelDialog {

	private final String keyPrefix;
	private String addressText;
	private List<DomPerson> persons;
	/**
	 * This holds false until OK is pressed with the all option chosen. Cancel leaves it as it was.
	 */
	private boolean all;

	private Button rdbAll;

	protected DlgAddressPersons(Shell parentShell, String keyPrefix) {
		super(parentShell);
		this.keyPrefix = keyPrefix;
	}

	public void setAddressText(String addressText) {
		this.addressText = addressText;
	}

	/**
	 * @param persons the persons using the address
	 */
	public void setPersons(List<DomPerson> persons) {
		this.persons = persons;
		// Giving a new list resets the choice, so an earlier answer does not carry over to another
		// address.
		all = false;
	}

	/**
	 * @return true if the user chose all persons of the address
	 */
	protected boolean isAll() {
		return all;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Resources.getString(keyPrefix));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite panel = (Composite) super.createDialogArea(parent);

		Label lblPersons = new Label(panel, SWT.WRAP);
		// The label's resource text is a MessageFormat pattern, with the address text filled in at
		// its placeholder.
		lblPersons.setText(MessageFormat.format(Resources.getString(keyPrefix + ".lblPersons"), addressText));

		org.eclipse.swt.widgets.List lstPersons = new org.eclipse.swt.widgets.List(panel, SWT.BORDER | SWT.V_SCROLL);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = 100;
		lstPersons.setLayoutData(gd);
		// setPersons must have been called before the dialog is built, since the list is filled
		// from that field here.
		for (DomPerson p : persons)
			lstPersons.add(p.toString());

		Button rdbThisPerson = new Button(panel, SWT.RADIO);
		rdbThisPerson.setText(Resources.getString(keyPrefix + ".rdbThisPerson"));
		// Only this person is preselected. SWT radio buttons in the same parent exclude each
		// other, so all starts unchecked.
		rdbThisPerson.setSelection(true);
		rdbAll = new Button(panel, SWT.RADIO);
		rdbAll.setText(Resources.getString(keyPrefix + ".rdbAll"));
		return panel;
	}

	@Override
	protected void okPressed() {
		// The radio state is read before super.okPressed(), because JFace then closes the dialog
		// and its widgets can no longer be queried.
		all = rdbAll.getSelection();
		super.okPressed();
	}
}
