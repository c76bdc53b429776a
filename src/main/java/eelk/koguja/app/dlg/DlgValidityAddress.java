package eelk.koguja.app.dlg;

import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.util.Resources;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Küsib, kas aadressi kehtivusaeg muudetakse ainult isikul või kõigil
 * isikutel, kes seda aadressi kasutavad.
 */
public class DlgValidityAddress extends OKCancelDialog {

	private String addressText;
	private List<DomPerson> persons = new ArrayList<DomPerson>();
	private boolean validateAll;

	private Button rdbThisPerson;
	private Button rdbAll;

	public DlgValidityAddress(Shell parentShell) {
		super(parentShell);
	}

	public void setAddressText(String addressText) {
		this.addressText = addressText;
	}

	/**
	 * @param persons the persons using the address
	 */
	public void setPersons(List<DomPerson> persons) {
		this.persons = persons;
		validateAll = false;
	}

	/**
	 * @return true if the user chose to change the validity for all persons of the address
	 */
	public boolean validateAll() {
		return validateAll;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Resources.getString("DlgValidityAddress"));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite panel = (Composite) super.createDialogArea(parent);

		Label lblPersons = new Label(panel, SWT.WRAP);
		lblPersons.setText(MessageFormat.format(Resources.getString("DlgValidityAddress.lblPersons"), addressText));

		org.eclipse.swt.widgets.List lstPersons = new org.eclipse.swt.widgets.List(panel, SWT.BORDER | SWT.V_SCROLL);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = 100;
		lstPersons.setLayoutData(gd);
		for (DomPerson p : persons)
			lstPersons.add(p.toString());

		rdbThisPerson = new Button(panel, SWT.RADIO);
		rdbThisPerson.setText(Resources.getString("DlgValidityAddress.rdbThisPerson"));
		rdbThisPerson.setSelection(!validateAll);
		rdbAll = new Button(panel, SWT.RADIO);
		rdbAll.setText(Resources.getString("DlgValidityAddress.rdbAll"));
		rdbAll.setSelection(validateAll);
		return panel;
	}

	@Override
	protected void okPressed() {
		validateAll = rdbAll.getSelection();
		super.okPressed();
	}
}
