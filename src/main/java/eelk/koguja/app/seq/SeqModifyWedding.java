package eelk.koguja.app.seq;

import eelk.koguja.app.dlg.DlgWeddingEdit;
import eelk.koguja.app.util.util.DbUtil;
import eelk.koguja.lib.events.BusinessObjectEventFactory;
import eelk.koguja.lib.util.IDbUtil;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

/**
 * Opens the wedding named by {@link #setObjectId(Integer)} for editing
 * and tells the listeners when it has been saved.
 */
public class SeqModifyWedding extends SeqModify {

	private DlgWeddingEdit dlgWeddingEdit;

	public SeqModifyWedding(Shell parent) {
		super(parent);
	}

	/**
	 * @see eelk.koguja.app.seq.Sequence#exec()
	 */
	@Override
	protected SeqResult exec() {
		if (!DbUtil.checkUserWedding(IDbUtil.Permission.Write, getObjectId(), parent)) {
			return SeqResult.SeqFailed;
		}

		dlgWeddingEdit = new DlgWeddingEdit(modalParent);
		dlgWeddingEdit.create();
		dlgWeddingEdit.getView().setObjectID(getObjectId());

		if (dlgWeddingEdit.open() != Window.OK) {
			return SeqResult.SeqCancelled;
		}

		// the open previews of the record reload it
		BusinessObjectEventFactory.notifyModifyListeners(dlgWeddingEdit.getView().getWedding());
		return SeqResult.SeqCompleted;
	}
}
