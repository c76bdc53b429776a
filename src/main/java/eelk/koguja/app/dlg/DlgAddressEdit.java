/*
 * OK/Cancel dialog wrapped around a VAddressEdit view. open first loads the view's data under a
 * progress operation and shows the dialog only if that succeeded; otherwise it returns CANCEL
 * without showing it. Pressing OK collects the view's input, saves it under a progress operation,
 * and closes the dialog only after a successful save. Load or save failures roll back the session
 * and are reported through SwtExceptionHandler. The outcome is passed back in the saveSucceeded
 * and loadSucceeded fields because the anonymous runnables cannot assign locals of the enclosing
 * method.
 */
package eelk.koguja.app.dlg;

import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.app.view.VAddressEdit;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.util.Resources;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class DlgAddressEdit extends OKCancelDialog {
	private final static Logger logger = LogManager.getLogger(DlgAddressEdit.class);

	private static final int MIN_WIDTH = 342;
	private static final int MIN_HEIGHT = 243;

	private boolean saveSucceeded;
	private boolean loadSucceeded;

	private VAddressEdit vwAddressEdit;

	//---------------------------------------------------------------------
	public DlgAddressEdit(Shell parentShell) {
		super(parentShell);
	}
	//---------------------------------------------------------------------
	public DlgAddressEdit(IShellProvider provider) {
		super(provider);
	}
	//---------------------------------------------------------------------
	public VAddressEdit getView() {
		return vwAddressEdit;
	}
	//---------------------------------------------------------------------
	public int open() {
		// When the load fails the shell is never opened, and the caller sees the same result as a
		// cancel.
		return (load() ? super.open() : Window.CANCEL);
	}
	//---------------------------------------------------------------------
	public Control createContents(final Composite parent) {
		Composite panel = (Composite) super.createContents(parent);
		// The title is set after super.createContents, which runs once the shell exists.
		getShell().setText(Resources.getString("DlgAddAddress"));
		getShell().setMinimumSize(MIN_WIDTH, MIN_HEIGHT);
		return panel;
	}
	//---------------------------------------------------------------------
	protected void okPressed() {
		// If collect rejects the input, nothing is saved and the dialog stays open.
		if (!getView().collect())
			return;

		IRunnableWithProgress saveOp = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor)
					throws InvocationTargetException, InterruptedException {
				try {
					// A total of -1 is IProgressMonitor.UNKNOWN, so the progress is shown as
					// indeterminate.
					monitor.beginTask(Resources.getMsgString("Save.Saving"), -1);
					getView().save(monitor);
					monitor.done();
					saveSucceeded = true;
				} catch (SQLException ex) {
					monitor.done();
					// On a failed save the session is rolled back and saveSucceeded becomes false,
					// which keeps the dialog open.
					Session.rollback();
					SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("Save"));
					saveSucceeded = false;
				}
			}
		};
		Operation.run(getShell(), true, saveOp);

		// super.okPressed runs only after a successful save; after a failure the dialog stays open
		// with the user's input in it.
		if (saveSucceeded)
			super.okPressed();
	}
	//---------------------------------------------------------------------
	/**
	 * Creates the contents for the dialog area.
	 *
	 * @param parent the parent control, or <code>null</code> if none
	 *
	 * @return the area control
	 */
	protected Control createDialogArea(Composite parent) {
		Composite panel = (Composite) super.createDialogArea(parent);
		// The view exists only once create() has run this method, so getView returns null before
		// then.
		vwAddressEdit = new VAddressEdit(panel);
		vwAddressEdit.setLayoutData(new GridData(GridData.FILL_BOTH));
		return panel;
	}
	//---------------------------------------------------------------------
	/**
	 * Load the content of the module
	 * Called when the dialog is open
	 */
	private boolean load() {
		// create() builds the shell and widgets so that the view exists before loading, and
		// rebuilds them if a previous open disposed the view.
		if (getView() == null || getView().isDisposed())
			create();

		IRunnableWithProgress loadAddress = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				try {
					getView().load(monitor);
					// Committing right after the load ends the transaction the load used.
					Session.connection().commit();
					monitor.done();
					loadSucceeded = true;
				} catch (SQLException ex) {
					monitor.done();
					Session.rollback();
					SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("Load"));
					loadSucceeded = false;
				} catch (ObjectNotFound ex) {
					monitor.done();
					Session.rollback();
					SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("ObjectNotFound"));
					loadSucceeded = false;
				}
			}
		};

		Operation.run(getShell(), true, loadAddress);

		// The view is refreshed only after a successful load; on failure the dialog is not shown
		// anyway.
		if (loadSucceeded)
			getView().refresh();

		return loadSucceeded;
	}
}
