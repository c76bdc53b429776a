/*
 * Builds a dialog for administering group names around a VGroupNameAdmin view. createContents sets
 * the shell title and minimum size, then calls createDialogArea directly to create the view,
 * instead of going through super.createContents. It then loads the view's data from the database
 * inside a progress runnable passed to Operation.run, and calls refresh only after that call
 * returns. The view field is assigned in createDialogArea, so the load and refresh must come after
 * it.
 */
package eelk.koguja.app.dlg;

import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.app.view.VGroupNameAdmin;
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

/**
 * Grupinimede administreerimise dialoog
 */
public class DlgGroupNameAdmin extends OKCancelDialog {

	private static final Logger logger = LogManager.getLogger(DlgGroupNameAdmin.class);

	/**
	 * Minimum shell size in pixels, applied in createContents so the user cannot shrink the dialog
	 * below 400 by 250.
	 */
	private static final int MIN_WIDTH = 400;
	private static final int MIN_HEIGHT = 250;

	private VGroupNameAdmin vwGroupNameAdmin;

	public DlgGroupNameAdmin(Shell parentShell) {
		super(parentShell);
	}

	public DlgGroupNameAdmin(IShellProvider parent) {
		super(parent);
	}

	@Override
	public Control createContents(Composite parent) {
		getShell().setText(Resources.getString("DlgGroupNameAdmin"));
		getShell().setMinimumSize(MIN_WIDTH, MIN_HEIGHT);
		
		// Assigns vwGroupNameAdmin; the runnable below dereferences it, so this call must come
		// first.
		createDialogArea(parent);
		
		IRunnableWithProgress r = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor p) {
				p.beginTask(
						Resources.getString("Msg.LoadingGroupNames"),
						IProgressMonitor.UNKNOWN);
				try {
					// On an SQLException the monitor is still marked done before the error is
					// handed to SwtExceptionHandler, so the progress display ends whether the load
					// succeeds or fails.
					vwGroupNameAdmin.load(p);
					p.done();
				} catch (SQLException e) {
					p.done();
					SwtExceptionHandler.instance().Ex(e, logger,
							Resources.getErrString("Load"));
				}
			}
		};
		Operation.run(getShell(), true, r);

		// Runs after Operation.run returns, so the view is redrawn from whatever the load managed
		// to read.
		vwGroupNameAdmin.refresh();
		return parent;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		vwGroupNameAdmin = new VGroupNameAdmin(parent, SWT.NULL);
		vwGroupNameAdmin.setLayoutData(new GridData(GridData.FILL_BOTH));
		return parent;
	}

}
