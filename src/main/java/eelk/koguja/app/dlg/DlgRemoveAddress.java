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
 * Küsib, kas aadress eemaldatakse ainult isikult või kustutatakse kõigilt
 * isikutelt, kes seda aadressi kasutavad.
 */
public class DlgRemoveAddress extends OKCancelDialog {

	private String addressText;
	private List<DomPerson> persons = new ArrayList<DomPerson>();
	private boolean removeAll;

	private Button rdbThisPerson;
	private Button rdbAll;

	public DlgRemoveAddress(Shell parentShell) {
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
		removeAll = false;
	}

	/**
	 * @return true if the user chose to remove the address from all its persons
	 */
	public boolean removeAll() {
		return removeAll;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Resources.getString("DlgRemoveAddress"));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite panel = (Composite) super.createDialogArea(parent);

		Label lblPersons = new Label(panel, SWT.WRAP);
		lblPersons.setText(MessageFormat.format(Resources.getString("DlgRemoveAddress.lblPersons"), addressText));

		org.eclipse.swt.widgets.List lstPersons = new org.eclipse.swt.widgets.List(panel, SWT.BORDER | SWT.V_SCROLL);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = 100;
		lstPersons.setLayoutData(gd);
		for (DomPerson p : persons)
			lstPersons.add(p.toString());

		rdbThisPerson = new Button(panel, SWT.RADIO);
		rdbThisPerson.setText(Resources.getString("DlgRemoveAddress.rdbThisPerson"));
		rdbThisPerson.setSelection(!removeAll);
		rdbAll = new Button(panel, SWT.RADIO);
		rdbAll.setText(Resources.getString("DlgRemoveAddress.rdbAll"));
		rdbAll.setSelection(removeAll);
		return panel;
	}

	@Override
	protected void okPressed() {
		removeAll = rdbAll.getSelection();
		super.okPressed();
	}
}
