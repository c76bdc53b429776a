/*
 * Shows a dialog holding a VRoleAdmin view. createContents titles and sizes the shell, builds the
 * view through createDialogArea, loads it inside a progress runnable passed to Operation.run, then
 * refreshes it. The view field is set in createDialogArea and read by the load runnable, so
 * building must come before loading. A SQLException during the load is reported through
 * SwtExceptionHandler, and the dialog still opens with whatever the view holds.
 */
package eelk.koguja.app.dlg;

import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.app.view.VRoleAdmin;
import eelk.koguja.lib.util.Resources;

import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class DlgRoleAdmin extends OKCancelDialog {
    private static final Logger logger = LogManager
	    .getLogger(DlgRoleAdmin.class);
    /**
     * Smallest size, in pixels, that the shell may be resized to; createContents applies it.
     */
    private static final int MIN_WIDTH = 400;
    private static final int MIN_HEIGHT = 250;

    private VRoleAdmin vwRoleAdmin;

    /**
     * Shell based constructor.
     * 
     * @param shell
     *            The shell.
     */
    public DlgRoleAdmin(Shell shell) {
	super(shell);
    }

    /**
     * ShellProvider based constructor.
     * 
     * @param window
     *            The shell provider.
     */
    public DlgRoleAdmin(IShellProvider window) {
	super(window);
    }

    /**
     * Create the dialog contents.
     * 
     * @see org.eclipse.jface.dialogs.Dialog#createContents(org.eclipse.swt.widgets.Composite)
     */
    public Control createContents(Composite parent) {
	getShell().setText(Resources.getString("DlgRoleAdmin"));
	getShell().setMinimumSize(MIN_WIDTH, MIN_HEIGHT);

	// Called directly instead of super.createContents, so vwRoleAdmin exists before the runnable
	// below dereferences it.
	createDialogArea(parent);

	IRunnableWithProgress r = new IRunnableWithProgress() {
	    public void run(IProgressMonitor p) {
		// -1 is IProgressMonitor.UNKNOWN, which makes the progress indeterminate.
		p.beginTask(Resources.getString("Msg.LoadingRoles"), -1);
		try {
		    vwRoleAdmin.load(p);
		    p.done();
		} catch (SQLException e) {
		    p.done();
		    SwtExceptionHandler.instance().Ex(e, logger,
			    Resources.getErrString("Load"));
		}
	    }
	};

	Operation.run(getShell(), true, r);

	// Runs whether or not the load failed.
	vwRoleAdmin.refresh();

	return parent;
    }

    /**
     * Create the main edit area.
     * 
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    protected Control createDialogArea(Composite parent) {
	vwRoleAdmin = new VRoleAdmin(parent, SWT.NONE);
	vwRoleAdmin.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL
		| GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL
		| GridData.FILL_BOTH));

	return parent;
    }
}
