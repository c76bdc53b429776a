/*
 * Loads and saves the VPersonAccess view's data for one person id inside an OK/Cancel dialog.
 * createDialogArea builds the view, gives it the id, loads it through Operation.run and refreshes
 * it. okPressed collects the form, saves it the same way, and hands over to the inherited OK
 * handling only once the save has completed. Load and save errors are reported through
 * SwtExceptionHandler instead of being thrown.
 */
package eelk.koguja.app.dlg;

import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.app.view.VPersonAccess;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.util.Resources;

import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class DlgPersonAccess extends OKCancelDialog {

	/**
	 * Static class logger
	 */
	private static final Logger logger = LogManager.getLogger(DlgPersonAccess.class);
	
	// the minimum preferred dialog width
	private static final int MIN_WIDTH = 350;
	// the minimum preferred dialog height
	private static final int MIN_HEIGHT = 500;
	
	// the person access view instance
	private VPersonAccess vwPersonAccess;
	// the person id
	private final int personId;
	
	/**
	 * Constructs a PersonAccess dialog instance
	 * 
	 * @param parentShell the parent shell, or null to create a top-level shell
	 * @param personId a persons ID
	 */
	public DlgPersonAccess(Shell parentShell, int personId) {
		super(parentShell);
		this.personId = personId;
	}
	
	/**
	 * Constructs a PersonAccess dialog instance
	 * 
	 * @param parent the parent shell provider
	 * @param personId a persons ID
	 */
	public DlgPersonAccess(IShellProvider parent, int personId) {
		super(parent);
		this.personId = personId;
	}

	@Override
	public Control createContents(Composite parent) {
		Composite panel = (Composite)super.createContents(parent);
		getShell().setText(Resources.getString("DlgPersonAccess"));
		getShell().setMinimumSize(MIN_WIDTH, MIN_HEIGHT);
		return panel;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite panel = (Composite)super.createDialogArea(parent);
		// The cast relies on the base dialog area using a GridLayout, and the zero margins let the
		// single-column view fill that area edge to edge.
		GridLayout layout = (GridLayout)panel.getLayout();
		layout.numColumns = 1;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		vwPersonAccess = new VPersonAccess(panel);
		vwPersonAccess.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL));
		vwPersonAccess.setObjectID(personId);
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) {
				try {
					vwPersonAccess.load(monitor);
					monitor.done();
				} catch(SQLException e) {
					monitor.done();
					SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("Load"));
				} catch(ObjectNotFound e) {
					monitor.done();
					SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("Load"));
				}
			}		
		};
		Operation.run(getShell(), true, runnable);
		vwPersonAccess.refresh();
		
		return panel;
	}

	/**
	 * @see org.eclipse.jface.dialogs.Dialog#okPressed()
	 */
	public void okPressed() {
		// If collect rejects the form, nothing is saved and the dialog stays open.
		if(!vwPersonAccess.collect()) return;
		// A one-element array is used because the anonymous runnable can only capture effectively
		// final locals; it stays false unless save returns normally.
		final boolean[] saved = { false };
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) {
				try {
					vwPersonAccess.save(monitor);
					saved[0] = true;
					monitor.done();
				} catch(SQLException e) {
					monitor.done();
					// A failed save rolls back the session transaction before the error is shown.
					Session.rollback();
					SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("Save"));
				}
			}		
		};
		Operation.run(getShell(), true, runnable);
		// After a failure the dialog stays open with the user's input, so OK can be pressed again.
		if(!saved[0]) return;
		super.okPressed();
	}

}
