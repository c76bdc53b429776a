/*
 * Hosts a VDonationMethodAdmin view in a dialog where donation methods are administered.
 * createContents calls createDialogArea directly instead of super.createContents, then sets the
 * title and minimum size. It then loads the view's data through Operation.run with a progress
 * monitor and refreshes the view. A SQLException during the load is passed to SwtExceptionHandler,
 * and the refresh still follows. The view field is assigned in createDialogArea, so that call has
 * to come before the load runnable uses it.
 */
package eelk.koguja.app.dlg;

import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.app.view.VDonationMethodAdmin;
import eelk.koguja.lib.util.Resources;

import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog DlgDonationMethods manages donation methods.
 * 
 */
public class DlgDonationMethods extends OKCancelDialog {
	private static final Logger logger = LogManager.getLogger(DlgDonationMethods.class);
	private static final int MIN_WIDTH = 560;
	private static final int MIN_HEIGHT = 500;

	/**
	 * Null until createDialogArea runs; the load runnable and the refresh in createContents both
	 * dereference it.
	 */
	private VDonationMethodAdmin vwDonationMethods;


	public DlgDonationMethods(Shell parentShell) {
		super(parentShell);
	}
	
	public DlgDonationMethods(IShellProvider parent) {
		super(parent);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Control createContents(Composite parent) {
		// Must precede the runnable below, which uses vwDonationMethods created here.
		createDialogArea(parent);
		getShell().setText(Resources.getString("DlgDonationMethods"));
		getShell().setMinimumSize(MIN_WIDTH, MIN_HEIGHT);

		IRunnableWithProgress r = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor p) {
				p.beginTask(Resources.getString("Msg.LoadingDonationMethods"), IProgressMonitor.UNKNOWN);
				// p.done is called on both the success and the failure path, so the monitor's task
				// always ends.
				try {
					vwDonationMethods.load(p);
					p.done();	// If it succeeds
				} catch (SQLException e) {
					p.done();
					SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("Load"));
				}
			}
		};
		// The runnable catches SQLException itself, so the refresh below runs whether or not the
		// load failed.
		Operation.run(getShell(), true, r);
		vwDonationMethods.refresh();
		// Returns the parent, not the panel that holds the view.
		return parent;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// The superclass dialog area hosts the view; FILL_BOTH lets it grow as the shell is
		// resized above MIN_WIDTH by MIN_HEIGHT.
		Composite panel = (Composite)super.createDialogArea(parent);
		vwDonationMethods = new VDonationMethodAdmin(panel);
		vwDonationMethods.setLayoutData(new GridData(GridData.FILL_BOTH));
		return parent;
	}
}
