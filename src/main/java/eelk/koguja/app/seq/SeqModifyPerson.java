package eelk.koguja.app.seq;

import eelk.koguja.app.dlg.DlgPersonEdit;
import eelk.koguja.app.util.util.DbUtil;
import eelk.koguja.lib.events.BusinessObjectEventFactory;
import eelk.koguja.lib.util.IDbUtil;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

/**
 * Opens the person named by {@link #setObjectId(Integer)} for editing
 * and tells the listeners when it has been saved.
 */
public class SeqModifyPerson extends SeqModify {

	private DlgPersonEdit dlgPersonEdit;

	public SeqModifyPerson(Shell parent) {
		super(parent);
	}

	/**
	 * @see eelk.koguja.app.seq.Sequence#exec()
	 */
	@Override
	protected SeqResult exec() {
		if (!DbUtil.checkUserPerson(IDbUtil.Permission.Write, getObjectId(), parent)) {
			return SeqResult.SeqFailed;
		}

		dlgPersonEdit = new DlgPersonEdit(modalParent);
		dlgPersonEdit.create();
		dlgPersonEdit.getView().setObjectID(getObjectId());

		if (dlgPersonEdit.open() != Window.OK) {
			return SeqResult.SeqCancelled;
		}

		// the open previews of the record reload it
		BusinessObjectEventFactory.notifyModifyListeners(dlgPersonEdit.getView().getPerson());
		return SeqResult.SeqCompleted;
	}
}
