/*
 * Lets a user with write permission in the current congregation add a group; a failed check gives
 * SeqFailed, any close of the dialog other than OK gives SeqCancelled.
 */
package eelk.koguja.app.seq;

import eelk.koguja.app.dlg.DlgGroupAdd;
import eelk.koguja.app.util.util.DbUtil;
import eelk.koguja.lib.util.IDbUtil;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

/**
 * Uue grupi lisamine koguduses (DlgGroupAdd).
 */
public class SeqAddGroup extends Sequence {

	private DlgGroupAdd dlgGroupAdd;

	public SeqAddGroup(Shell parent) {
		super(parent);
	}

	@Override
	protected SeqResult exec() {
		if (!DbUtil.checkUserCong(IDbUtil.Permission.Write, parent))
			return SeqResult.SeqFailed;

		// The dialog is made once and reused by later runs.
		if (dlgGroupAdd == null)
			dlgGroupAdd = new DlgGroupAdd(modalParent);
		if (dlgGroupAdd.open() != Window.OK)
			return SeqResult.SeqCancelled;
		return SeqResult.SeqCompleted;
	}
}
