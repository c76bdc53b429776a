package eelk.koguja.app.dlg;

import org.eclipse.swt.widgets.Shell;

/**
 * Küsib, kas aadressi kehtivusaeg muudetakse ainult isikul või kõigil
 * isikutel, kes seda aadressi kasutavad.
 */
public class DlgValidityAddress extends DlgAddressPersons {

	public DlgValidityAddress(Shell parentShell) {
		super(parentShell, "DlgValidityAddress");
	}

	/**
	 * @return true if the user chose to change the validity for all persons of the address
	 */
	public boolean validateAll() {
		return isAll();
	}
}
