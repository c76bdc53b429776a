package eelk.koguja.app.seq;

import eelk.koguja.app.dlg.DlgBaptismEdit;
import eelk.koguja.app.util.util.DbUtil;
import eelk.koguja.lib.events.BusinessObjectEventFactory;
import eelk.koguja.lib.util.IDbUtil;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

/**
 * Opens the baptism named by {@link #setObjectId(Integer)} for editing
 * and tells the listeners when it has been saved.
 */
public class SeqModifyBaptism extends SeqModify {

	private DlgBaptismEdit dlgBaptismEdit;

	public SeqModifyBaptism(Shell parent) {
		super(parent);
	}

	/**
	 * @see eelk.koguja.app.seq.Sequence#exec()
	 */
	@Override
	protected SeqResult exec() {
		if (!DbUtil.checkUserBaptism(IDbUtil.Permission.Write, getObjectId(), parent)) {
			return SeqResult.SeqFailed;
		}

		dlgBaptismEdit = new DlgBaptismEdit(modalParent);
		dlgBaptismEdit.create();
		dlgBaptismEdit.getView().setObjectID(getObjectId());

		if (dlgBaptismEdit.open() != Window.OK) {
			return SeqResult.SeqCancelled;
		}

		// the open previews of the record reload it
		BusinessObjectEventFactory.notifyModifyListeners(dlgBaptismEdit.getView().getBaptism());
		return SeqResult.SeqCompleted;
	}
}
