/*
 * Hosts a VDonationTypes view in a dialog where donation types are managed. createContents calls
 * createDialogArea directly, then sets the title and minimum size. It then runs the view's load
 * inside Operation.run with a progress monitor and refreshes the view. A SQLException during the
 * load goes to SwtExceptionHandler, and the refresh happens in either case. The view field exists
 * only after createDialogArea, which is why that call comes first.
 */
package eelk.koguja.app.dlg;

import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.app.view.VDonationTypes;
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
 * Dialog DlgDonationTypes manages donation types.
 * 
 */
public class DlgDonationTypes extends OKCancelDialog {
	private static final Logger logger = LogManager.getLogger(DlgDonationTypes.class);
	private static final int MIN_WIDTH = 320;
	private static final int MIN_HEIGHT = 200;

	/**
	 * Assigned in createDialogArea; null before it, so load and refresh must not run earlier.
	 */
	private VDonationTypes vwDonationTypes;


	public DlgDonationTypes(Shell parentShell) {
		super(parentShell);
	}
	
	public DlgDonationTypes(IShellProvider parent) {
		super(parent);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Control createContents(Composite parent) {
		// Creates vwDonationTypes, which the load runnable below dereferences.
		createDialogArea(parent);
		getShell().setText(Resources.getString("DlgDonationTypes"));
		getShell().setMinimumSize(MIN_WIDTH, MIN_HEIGHT);

		IRunnableWithProgress r = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor p) {
				p.beginTask(Resources.getString("Msg.LoadingRoles"), IProgressMonitor.UNKNOWN);
				// Both paths call p.done, so the progress task ends even when loading throws.
				try {
					vwDonationTypes.load(p);
					p.done();	// If it succeeds
				} catch (SQLException e) {
					p.done();
					SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("Load"));
				}
			}
		};
		// Because the runnable handles SQLException internally, the refresh runs even after a
		// failed load.
		Operation.run(getShell(), true, r);
		vwDonationTypes.refresh();
		return parent;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// The view fills the superclass dialog area both ways; the method returns the parent
		// rather than that panel.
		Composite panel = (Composite)super.createDialogArea(parent);
		vwDonationTypes = new VDonationTypes(panel);
		vwDonationTypes.setLayoutData(new GridData(GridData.FILL_BOTH));
		return parent;
	}
}
