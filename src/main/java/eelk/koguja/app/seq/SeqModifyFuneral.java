package eelk.koguja.app.seq;

import eelk.koguja.app.dlg.DlgFuneralEdit;
import eelk.koguja.app.util.util.DbUtil;
import eelk.koguja.lib.events.BusinessObjectEventFactory;
import eelk.koguja.lib.util.IDbUtil;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

/**
 * Opens the funeral named by {@link #setObjectId(Integer)} for editing
 * and tells the listeners when it has been saved.
 */
public class SeqModifyFuneral extends SeqModify {

	private DlgFuneralEdit dlgFuneralEdit;

	public SeqModifyFuneral(Shell parent) {
		super(parent);
	}

	/**
	 * @see eelk.koguja.app.seq.Sequence#exec()
	 */
	@Override
	protected SeqResult exec() {
		if (!DbUtil.checkUserFuneral(IDbUtil.Permission.Write, getObjectId(), parent)) {
			return SeqResult.SeqFailed;
		}

		dlgFuneralEdit = new DlgFuneralEdit(modalParent);
		dlgFuneralEdit.create();
		dlgFuneralEdit.getView().setObjectID(getObjectId());

		if (dlgFuneralEdit.open() != Window.OK) {
			return SeqResult.SeqCancelled;
		}

		// the open previews of the record reload it
		BusinessObjectEventFactory.notifyModifyListeners(dlgFuneralEdit.getView().getFuneral());
		return SeqResult.SeqCompleted;
	}
}
