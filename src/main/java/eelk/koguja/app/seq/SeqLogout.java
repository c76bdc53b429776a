/*
 * Closes the current database session as a user action, asking for confirmation first when
 * requested, and reports the outcome as a SeqResult. The close runs inside a progress operation,
 * and its runnable records success or failure in a field. Only a completed logout resets the main
 * window's title, result list, preview tabs and status line.
 */
package eelk.koguja.app.seq;

import eelk.koguja.app.dlg.DlgMain;
import eelk.koguja.app.util.util.GuiUtil;
import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.app.view.VMain;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.util.Resources;

import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

public class SeqLogout extends Sequence {

	public static final Logger logger = LogManager.getLogger( SeqLogout.class );

	/**
	 * Written from inside the progress runnable, which cannot assign a local variable of exec, and
	 * read afterwards to choose the result.
	 */
	private SeqResult seqResult;
	private final boolean confirm;

	public SeqLogout( final Shell parent, final boolean confirm ) {
		super( parent );
		this.confirm = confirm;
	}

	/**
	 * @see eelk.koguja.app.seq.Sequence#exec()
	 */
	@Override
	protected SeqResult exec() {

		// Without confirmation the logout proceeds directly; a declined dialog yields
		// SeqCancelled.
		boolean doLogout = true;
		if ( confirm ) {
			doLogout = GuiUtil.confirmationDialog( parent, "Msg.ConfirmLogout" );
		}

		if ( doLogout ) {
			IRunnableWithProgress r = new IRunnableWithProgress() {

				@Override
				public void run( final IProgressMonitor p ) {
					p.beginTask( Resources.getMsgString( "Logout" ), IProgressMonitor.UNKNOWN );
					try {
						Session.closeCurrent();
						seqResult = SeqResult.SeqCompleted;
						p.done();

					}
					catch ( SQLException e ) {
						p.done();
						seqResult = SeqResult.SeqFailed;
						SwtExceptionHandler.instance().Ex( e, logger, Resources.getErrString( "Logout" ) );
					}
				}
			};
			Operation.run( parent, false, r );

		}
		else {
			seqResult = SeqResult.SeqCancelled;
		}

		// A failed or cancelled logout leaves the main window as it was.
		if ( seqResult == SeqResult.SeqCompleted ) {
			DlgMain dlgMain = DlgMain.instance();
			VMain vMain = dlgMain.getVMain();
			dlgMain.updateTitle();
			vMain.getResultComposite().clearAllResults();
			vMain.getPreviewComposite().closeAllTabs();
			dlgMain.setStatusLineMessage( "" );
		}

		return seqResult;
	}
}
