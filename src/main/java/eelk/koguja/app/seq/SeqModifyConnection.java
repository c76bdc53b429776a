/*
 * Opens the connection edit dialog and reports completion only when the dialog is closed with OK.
 * The dialog is preset with a connection id when a non-negative one is set, and getConnection
 * reads the edited connection back from the dialog's view.
 */
package eelk.koguja.app.seq;

import eelk.koguja.app.dlg.DlgConnectionEdit;
import eelk.koguja.lib.model.DomConnection;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class SeqModifyConnection extends SeqModify {

	private DlgConnectionEdit dlgConnectionEdit;

	public SeqModifyConnection( final Shell parent ) {
		super( parent );
	}

	public DomConnection getConnection() {
		if ( dlgConnectionEdit != null && dlgConnectionEdit.getView() != null ) {
			return dlgConnectionEdit.getView().getConnection();
		}
		else {
			return null;
		}
	}

	public void setConnection( final DomConnection conn ) {
		// An id of -1 makes exec skip presetting the view, so the dialog opens without a loaded
		// connection.
		setObjectId( -1 );
	}

	/**
	 * @see eelk.koguja.app.seq.Sequence#exec()
	 */
	@Override
	protected SeqResult exec() {

		if ( dlgConnectionEdit == null ) {
			dlgConnectionEdit = new DlgConnectionEdit( modalParent );
		}

		dlgConnectionEdit.create();

		if ( getObjectId() >= 0 ) {
			dlgConnectionEdit.getView().setObjectID( getObjectId() );
		}

		if ( dlgConnectionEdit.open() != Window.OK ) {
			return SeqResult.SeqCancelled;
		}
		else {
			return SeqResult.SeqCompleted;
		}
	}
}
