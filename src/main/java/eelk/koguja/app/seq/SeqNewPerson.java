/*
 * Runs the create-person step: after a write-permission check it opens the person edit dialog. On
 * OK it reports completion and, when the main view is searching persons, broadcasts the new person
 * together with its first address.
 */
package eelk.koguja.app.seq;

import eelk.koguja.app.dlg.DlgMain;
import eelk.koguja.app.dlg.DlgPersonEdit;
import eelk.koguja.app.util.util.DbUtil;
import eelk.koguja.app.view.VMain;
import eelk.koguja.lib.events.BusinessObjectEventFactory;
import eelk.koguja.lib.model.DomAddress;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.util.IDbUtil;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Shell;

public class SeqNewPerson extends Sequence {

	private DlgPersonEdit dlgPersonEdit;
	
	public SeqNewPerson(Shell parent) {
		super(parent);
	}

	@Override
	protected SeqResult exec() {
		if (!DbUtil.checkUserCong(IDbUtil.Permission.Write, parent)) {
			return SeqResult.SeqFailed;
		}
		
		// The dialog is built once and reused on later runs of this sequence.
		if (dlgPersonEdit == null) {
			dlgPersonEdit = new DlgPersonEdit(modalParent);
		}

		if (dlgPersonEdit.open() == Dialog.OK) {
			// if search mode is PERSON, notify listeners about created person
			if ( DlgMain.instance().getVMain().getMode() == VMain.SearchMode.PERSON){
				DomPerson person = dlgPersonEdit.getView().getPerson();
				List<DomAddress> lst = dlgPersonEdit.getView().getPersonAddresses();
				// Only the first listed address travels with the event; a null or empty list sends
				// null instead.
				DomAddress address = (lst != null && lst.size() != 0) ? lst.get(0) : null;
				BusinessObjectEventFactory.notifyCreateListeners(person,address );
			}
			return SeqResult.SeqCompleted;
		}
		else {
			return SeqResult.SeqCancelled;
		}
	}

}
