/*
 * Resizable dialog that shows the bank administration view. createContents replaces the Dialog
 * default and builds only the VBankAdmin on the parent, with no dialog area or button bar. It then
 * loads the view under a progress operation and refreshes it. A load failure is reported, but the
 * dialog still opens.
 */
package eelk.koguja.app.dlg;

import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.app.view.VBankAdmin;
import eelk.koguja.lib.util.Resources;

import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog for administering banks
 */
public class DlgBanks extends Dialog {
	private final static Logger logger = LogManager.getLogger(DlgBanks.class);

	private static final int MIN_WIDTH = 560;
	private static final int MIN_HEIGHT = 500;

	private VBankAdmin vwBanks;

	//------------------------------------------------------------------
	public DlgBanks(Shell parentShell) {
		super(parentShell);
		// Only this constructor sets CLOSE and RESIZE; a dialog built from an IShellProvider keeps
		// Dialog's default shell style.
		setShellStyle(SWT.CLOSE | SWT.RESIZE);
	}
	//------------------------------------------------------------------
	public DlgBanks(IShellProvider parent) {
		super(parent);
	}
	//------------------------------------------------------------------
	public Control createContents(final Composite parent) {
	    getShell().setText(Resources.getString("DlgBanks"));
	    getShell().setMinimumSize(MIN_WIDTH, MIN_HEIGHT);

	    vwBanks = new VBankAdmin(parent, SWT.NONE);
        vwBanks.setLayoutData(new GridData(GridData.FILL_BOTH));
        IRunnableWithProgress r = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) {
				// IProgressMonitor.UNKNOWN shows indeterminate progress, because the number of
				// banks is not known in advance.
				monitor.beginTask(Resources.getString("Msg.LoadingBanks"), IProgressMonitor.UNKNOWN);
				try {
					vwBanks.load(monitor);
					monitor.done();
				} catch (SQLException e) {
					monitor.done();
					// The error is reported and control continues to the refresh, so the dialog
					// opens with whatever was loaded.
					SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("Load") );
				}

			}
        };
        Operation.run(getShell(), true, r);
        // The refresh runs whether or not the load succeeded.
        vwBanks.refresh();

		// The parent itself is returned as the contents control.
		return parent;
    }
	//------------------------------------------------------------------
	/**
	 * The dialog has no image
	 */
	protected Image getImage() {
		return null;
	}

}
