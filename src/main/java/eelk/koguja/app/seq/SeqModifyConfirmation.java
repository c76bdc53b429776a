package eelk.koguja.app.seq;

import eelk.koguja.app.dlg.DlgConfirmationEdit;
import eelk.koguja.app.util.util.DbUtil;
import eelk.koguja.lib.events.BusinessObjectEventFactory;
import eelk.koguja.lib.util.IDbUtil;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

/**
 * Opens the confirmation named by {@link #setObjectId(Integer)} for editing
 * and tells the listeners when it has been saved.
 */
public class SeqModifyConfirmation extends SeqModify {

	private DlgConfirmationEdit dlgConfirmationEdit;

	public SeqModifyConfirmation(Shell parent) {
		super(parent);
	}

	/**
	 * @see eelk.koguja.app.seq.Sequence#exec()
	 */
	@Override
	protected SeqResult exec() {
		if (!DbUtil.checkUserConfirmation(IDbUtil.Permission.Write, getObjectId(), parent)) {
			return SeqResult.SeqFailed;
		}

		dlgConfirmationEdit = new DlgConfirmationEdit(modalParent);
		dlgConfirmationEdit.create();
		dlgConfirmationEdit.getView().setObjectID(getObjectId());

		if (dlgConfirmationEdit.open() != Window.OK) {
			return SeqResult.SeqCancelled;
		}

		// the open previews of the record reload it
		BusinessObjectEventFactory.notifyModifyListeners(dlgConfirmationEdit.getView().getConfirmation());
		return SeqResult.SeqCompleted;
	}
}
