package eelk.koguja.app.dlg;

import org.eclipse.swt.widgets.Shell;

/**
 * Küsib, kas aadress eemaldatakse ainult isikult või kustutatakse kõigilt
 * isikutelt, kes seda aadressi kasutavad.
 */
public class DlgRemoveAddress extends DlgAddressPersons {

	public DlgRemoveAddress(Shell parentShell) {
		super(parentShell, "DlgRemoveAddress");
	}

	/**
	 * @return true if the user chose to remove the address from all its persons
	 */
	public boolean removeAll() {
		return isAll();
	}
}
