/*
 * Shows a user-administration dialog built around a VUsers view, with an add/modify/delete button
 * panel after it. createContents titles and sizes the shell, builds the widgets through
 * createDialogArea, then loads the view in a progress runnable run by Operation.run and refreshes
 * it. A SQLException while loading is reported, and the dialog still opens.
 */
package eelk.koguja.app.dlg;

import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.app.view.VAddModDel;
import eelk.koguja.app.view.VUsers;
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

public class DlgUsers extends OKCancelDialog {
    private static final Logger logger = LogManager
	    .getLogger(DlgUsers.class);

    /**
     * Minimum shell size in pixels, applied in createContents.
     */
    private static final int MIN_WIDTH = 800;
    private static final int MIN_HEIGHT = 500;

    private VUsers vwUsers;

    /**
     * Shell based constructor.
     * 
     * @param shell
     *            The shell.
     */
    public DlgUsers(Shell shell) {
	super(shell);
    }

    /**
     * ShellProvider based constructor.
     * 
     * @param window
     *            The shell provider.
     */
    public DlgUsers(IShellProvider window) {
	super(window);
    }

    /**
     * Create the dialog contents.
     * 
     * @see org.eclipse.jface.dialogs.Dialog#createContents(org.eclipse.swt.widgets.Composite)
     */
    public Control createContents(Composite parent) {
	getShell().setText(Resources.getString("DlgUsers"));
	getShell().setMinimumSize(MIN_WIDTH, MIN_HEIGHT);

	// Must run before the runnable, which dereferences vwUsers.
	createDialogArea(parent);

	IRunnableWithProgress r = new IRunnableWithProgress() {
	    public void run(IProgressMonitor p) {
		p.beginTask(Resources.getString("Msg.LoadingUsers"), -1);
		try {
		    vwUsers.load(p);
		    p.done();
		} catch (SQLException e) {
		    p.done();
		    SwtExceptionHandler.instance().Ex(e, logger,
			    Resources.getErrString("Load"));
		}
	    }
	};

	Operation.run(getShell(), true, r);

	// Runs even when loading failed, so the view shows whatever it already holds.
	vwUsers.refresh();

	return parent;
    }

    /**
     * Create the main edit area.
     * 
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    protected Control createDialogArea(Composite parent) {
	vwUsers = new VUsers(parent, SWT.NONE);
	vwUsers.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL
		| GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL
		| GridData.FILL_BOTH));

	// Created in the same parent after the view, then handed to the view through setButtonsPanel.
	VAddModDel cmpButtons = new VAddModDel(parent, SWT.NONE);
	vwUsers.setButtonsPanel(cmpButtons);

	return parent;
    }
}
