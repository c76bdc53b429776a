package eelk.koguja.app.dlg;

import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.app.view.VRelationship;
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
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Relationship dialog with OK, Cancel and an end-relationship button. The data loads before the
 * dialog is shown.
 */
public class DlgRelationship extends OKCancelDialog {

	/**
	 * Static class logger
	 */
	private static final Logger logger = LogManager.getLogger(DlgRelationship.class);

	// the minimum preferred dialog width
	private static final int MIN_WIDTH = 750;
	// the minimum preferred dialog height
	private static final int MIN_HEIGHT = 400;

	// button id of the end relationship button
	private static final int END_RELATIONSHIP_ID = 2;

	// true if load succeeded, else false
	private boolean loadSucceeded;
	// true if save succeeded, else false
	private boolean saveSucceeded;
	
	// the relationship view instance
	private VRelationship vwRelationship;
	
	/**
	 * Constructs a Relationship dialog instance
	 * 
	 * @param parentShell the parent shell, or null to create a top-level shell
	 */
	public DlgRelationship(Shell parentShell) {
		super(parentShell);
	}
	
	/**
	 * Constructs a Relationship dialog instance
	 * 
	 * @param parent the parent shell provider
	 */
	public DlgRelationship(IShellProvider parent) {
		super(parent);
	}

	public VRelationship getView() {
		return vwRelationship;
	}
	
	public int open() {
		// The shell is created before loading so the view exists. If the load fails, CANCEL is
		// returned and the dialog is never shown.
		if(getView() == null || getView().isDisposed()) create();
		if(load()) return super.open();
		else return CANCEL;
	}

	/**
	 * @see org.eclipse.jface.dialogs.Dialog#createContents(org.eclipse.swt.widgets.Composite)
	 */
	public Control createContents(Composite parent) {
		Composite panel = (Composite)super.createContents(parent);
		getShell().setText(Resources.getString("DlgRelationship"));
		getShell().setMinimumSize(MIN_WIDTH, MIN_HEIGHT);
		// The button is added to the bar built by super. Its id 2 differs from OK_ID (0) and
		// CANCEL_ID (1).
		createButton((Composite)getButtonBar(), END_RELATIONSHIP_ID, Resources.getString("DlgRelationship.btnEndRelationship"), false);
		return panel;
	}
	
	protected void buttonPressed(int buttonId) {
		super.buttonPressed(buttonId);
		// Ending a relationship is saved at once, without going through collect.
		if(buttonId == END_RELATIONSHIP_ID) {
			getView().endRelationship();
			if(save()) {
				// The return code is set to OK so the caller's open() sees OK, the same as after
				// the OK button.
				this.setReturnCode(OK);
				this.close();
			}
		}
	}

	/**
	 * @see org.eclipse.jface.dialogs.Dialog#okPressed()
	 */
	protected void okPressed() {
		// collect the form data
		if(getView().collect() && save()) {
			// The dialog closes only when collect and save both succeed. If collect fails, the
			// save is skipped and the dialog stays open.
			close();
		}
	}
	
	/**
	 * Load this child record.
	 * 
	 * @return true if load succeeded, else false
	 */
	private boolean load() {
		// Reset the flag so a result from an earlier call is never returned.
		loadSucceeded = false;
		Operation.run(getShell(), true, new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				try {
					// load the data
					getView().load(monitor);
					// commit the load if it succeeded
					Session.connection().commit();
					// the load succeeded
					loadSucceeded = true;
				} catch(SQLException ex) {
					monitor.done();
					// unconditionally end transaction on error
					Session.rollback();
					SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("Load"));
					loadSucceeded = false;
				} catch(ObjectNotFound ex) {
					monitor.done();
					// unconditionally end transaction on error
					Session.rollback();
					SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("ObjectNotFound"));
					loadSucceeded = false;
				}
			}			
		});
		// refresh the form with the new data
		getView().refresh();
		return loadSucceeded;
	}

	/**
	 * Save this child record.
	 * 
	 * @return true if save succeeded, else false
	 */
	private boolean save() {
		// Reset the flag so a result from an earlier call is never returned.
		saveSucceeded = false;
		// save the relationship to the database
		Operation.run(getShell(), true, new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				try {
					saveSucceeded = getView().save(monitor);
					// The result of the view's save decides success. The commit runs whichever
					// value it returns.
					Session.connection().commit();
				} catch(SQLException ex) {
					monitor.done();
					// unconditionally end transaction on error
					Session.rollback();
					SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("Save"));
					saveSucceeded = false;
				}
			}
		});
		return saveSucceeded;
	}
	
	/**
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createDialogArea(Composite parent) {
		Composite panel = (Composite)super.createDialogArea(parent);
		GridLayout layout = (GridLayout)panel.getLayout();
		// A single column with no margins lets the view fill the whole dialog area.
		layout.numColumns = 1;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		vwRelationship = new VRelationship(panel);
		vwRelationship.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL));
		return panel;
	}
}
