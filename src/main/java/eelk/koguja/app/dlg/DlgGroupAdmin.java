/*
 * Manages groups in a dialog built around a VGroupAdmin view. createContents sets the title and
 * minimum size, builds the view, loads its groups in a progress operation and refreshes it. A
 * SQLException during loading is reported through SwtExceptionHandler, and the refresh still runs.
 * createDialogArea places the view directly in the parent, without the superclass dialog area
 * composite.
 */
package eelk.koguja.app.dlg;

import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.app.view.VGroupAdmin;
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
 * Dialog DlgGroupAdmin manages groups.
 */
public class DlgGroupAdmin extends OKCancelDialog {
	private static final Logger logger = LogManager.getLogger(DlgGroupAdmin.class);
	private static final int MIN_WIDTH = 400;
	private static final int MIN_HEIGHT = 300;


	/**
	 * Null until createDialogArea runs; the load runnable and the refresh rely on it.
	 */
	private VGroupAdmin vwGroupAdmin;


	public DlgGroupAdmin(Shell parentShell) {
		super(parentShell);
	}
	
	public DlgGroupAdmin(IShellProvider parent) {
		super(parent);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override public Control createContents(Composite parent) {
		// Title and minimum size are shell properties, so they can be set before the view is
		// built.
		getShell().setText(Resources.getString("DlgGroupAdmin"));
		getShell().setMinimumSize(MIN_WIDTH, MIN_HEIGHT);
		createDialogArea(parent);
		
		IRunnableWithProgress r = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor p) {
				p.beginTask(Resources.getString("Msg.LoadingGroups"), IProgressMonitor.UNKNOWN);
				try {
					vwGroupAdmin.load(p);
					p.done();	// If it succeeds
				} catch (SQLException e) {
					p.done();
					SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("Load"));
				}
			}
		};
		// Load errors are caught inside the runnable, so the refresh below runs after either
		// outcome.
		Operation.run(getShell(), true, r);
		vwGroupAdmin.refresh();
		return parent;
	}
	
	@Override protected Control createDialogArea(Composite parent) {
		// Placed directly in the parent, with no intermediate composite, which is why the parent
		// is returned.
		vwGroupAdmin = new VGroupAdmin(parent, SWT.NONE);
		vwGroupAdmin.setLayoutData(new GridData(GridData.FILL_BOTH));
		return parent;
	}
}
