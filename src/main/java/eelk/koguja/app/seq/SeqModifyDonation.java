package eelk.koguja.app.seq;

import eelk.koguja.app.dlg.DlgDonationEdit;
import eelk.koguja.app.util.util.DbUtil;
import eelk.koguja.lib.events.BusinessObjectEventFactory;
import eelk.koguja.lib.util.IDbUtil;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

/**
 * Opens the donation named by {@link #setObjectId(Integer)} for editing
 * and tells the listeners when it has been saved.
 */
public class SeqModifyDonation extends SeqModify {

	private DlgDonationEdit dlgDonationEdit;

	public SeqModifyDonation(Shell parent) {
		super(parent);
	}

	/**
	 * @see eelk.koguja.app.seq.Sequence#exec()
	 */
	@Override
	protected SeqResult exec() {
		if (!DbUtil.checkUserDonation(IDbUtil.Permission.Write, getObjectId(), parent)) {
			return SeqResult.SeqFailed;
		}

		dlgDonationEdit = new DlgDonationEdit(modalParent);
		dlgDonationEdit.create();
		dlgDonationEdit.getView().setObjectID(getObjectId());

		if (dlgDonationEdit.open() != Window.OK) {
			return SeqResult.SeqCancelled;
		}

		// the open previews of the record reload it
		BusinessObjectEventFactory.notifyModifyListeners(dlgDonationEdit.getView().getDonation());
		return SeqResult.SeqCompleted;
	}
}
