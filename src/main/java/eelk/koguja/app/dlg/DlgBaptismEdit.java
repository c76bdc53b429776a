/*
 * Edit dialog for one baptism record, wrapped around a VBaptismEdit view. open builds the widgets
 * if needed and loads the record under a progress operation, showing the dialog only if the load
 * succeeded. The shell's size and position are written to the preference store and restored when
 * the contents are created. Saving collects the input and may ask for a modification comment. For
 * updates, SeqCanSaveBaptism then decides whether to save, skip or stop, and the view is saved and
 * committed under progress. A third button saves any pending changes and then opens a baptism
 * details report on the main window.
 */
package eelk.koguja.app.dlg;

import eelk.koguja.app.preference.preference.Preferences;
import eelk.koguja.app.seq.SeqCanSave;
import eelk.koguja.app.seq.SeqCanSaveBaptism;
import eelk.koguja.app.seq.SeqReportBaptismDetails;
import eelk.koguja.app.seq.Sequence;
import eelk.koguja.app.util.util.GuiUtil;
import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.app.view.ISave;
import eelk.koguja.app.view.VBaptismEdit;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.preference.IPreferenceStore;
import eelk.koguja.lib.search.BaptismResult;
import eelk.koguja.lib.search.Result;
import eelk.koguja.lib.util.Resources;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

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

/**
 * Dialog for editing a baptism
 *
 */
public class DlgBaptismEdit extends DlgEdit {
	private final static Logger logger = LogManager.getLogger(DlgBaptismEdit.class);
	private static final int MIN_WIDTH = 730;
	private static final int MIN_HEIGHT = 760;
	/**
	 * createContents reads these four preference keys and savePreferences writes them.
	 */
	private static final String BAPTISM_EDIT_WIDTH = "baptism_edit.width";
	private static final String BAPTISM_EDIT_HEIGHT = "baptism_edit.height";
	private static final String BAPTISM_EDIT_X = "baptism_edit.x";
	private static final String BAPTISM_EDIT_Y = "baptism_edit.y";

	private boolean loadSucceeded;
	private boolean saveSucceeded;

	private SeqCanSaveBaptism seqCanSaveBaptism;
	private VBaptismEdit vwBaptismEdit;

	//---------------------------------------------------------------------
	public DlgBaptismEdit(Shell parentShell) {
		super(parentShell);
	}
	//---------------------------------------------------------------------
	public DlgBaptismEdit(IShellProvider modalParent) {
		super(modalParent);
	}
	//---------------------------------------------------------------------
	public VBaptismEdit getView() {
		return vwBaptismEdit;
	}
	//---------------------------------------------------------------------
	public int open() {
		if (getView() == null || getView().isDisposed())
			create();
		return (load() ? super.open() : Window.CANCEL);
	}
	//---------------------------------------------------------------------
	public Control createContents(final Composite parent) {
		Composite panel = (Composite) super.createContents(parent);
		getShell().setText(Resources.getString("DlgBaptismEdit"));
		getShell().setMinimumSize(MIN_WIDTH, MIN_HEIGHT);
		IPreferenceStore store = Preferences.getStore();
		// Size and location are each restored only when both of their keys exist, so the first
		// open keeps the default size and placement.
		if (store.contains(BAPTISM_EDIT_WIDTH) && store.contains(BAPTISM_EDIT_HEIGHT))
			getShell().setSize(store.getInt(BAPTISM_EDIT_WIDTH), store.getInt(BAPTISM_EDIT_HEIGHT));
		if (store.contains(BAPTISM_EDIT_X) && store.contains(BAPTISM_EDIT_Y))
			getShell().setLocation(store.getInt(BAPTISM_EDIT_X), store.getInt(BAPTISM_EDIT_Y));
		return panel;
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
		vwBaptismEdit = new VBaptismEdit(panel);
		vwBaptismEdit.setLayoutData(new GridData(GridData.FILL_BOTH));
		return panel;
	}
	//---------------------------------------------------------------------
	/**
	 * Overriden in order to display the "Save" button label properly
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		// Save uses the OK id, so pressing it goes through okPressed and the full save path.
		createButton(parent, OK, Resources.getGenString("Save"), false);
		// id 2 is the report button
		createButton(parent, 2, Resources.getString("DlgBaptismEdit.btnReport"), false);
		createButton(parent, CANCEL, Resources.getGenString("Cancel"), false);
	}
	//---------------------------------------------------------------------
	protected void savePreferences() {
		super.savePreferences();

		IPreferenceStore store = Preferences.getStore();
		// The current size and location are stored so that the next createContents can restore
		// them.
		store.setValue(BAPTISM_EDIT_WIDTH, getShell().getSize().x);
		store.setValue(BAPTISM_EDIT_HEIGHT, getShell().getSize().y);
		store.setValue(BAPTISM_EDIT_X, getShell().getLocation().x);
		store.setValue(BAPTISM_EDIT_Y, getShell().getLocation().y);
	}
	//---------------------------------------------------------------------
	protected void buttonPressed(int buttonId) {
	    // The base handling runs first for every button id, before the check for the report
	    // button.
	    super.buttonPressed(buttonId);
	    // only the report button (id 2) is handled here
	    if (buttonId != 2 || !vwBaptismEdit.collect())
	    	return;

	    boolean nochanges = false;

	    // && binds tighter than ||, so this reads as SaveAdd, or SaveUpdate together with
	    // askCommentOnSave. For example, an update where askCommentOnSave is false takes the else
	    // branch.
	    if (vwBaptismEdit.getMode().equals(ISave.SaveMode.SaveAdd) || 
	    	vwBaptismEdit.getMode().equals(ISave.SaveMode.SaveUpdate) &&
	    	vwBaptismEdit.askCommentOnSave()) {
	    	// Declining the confirmation leaves nochanges false, so the report then depends only
	    	// on saveSucceeded.
	    	if (GuiUtil.confirmationDialog(getShell(), "Msg.Confirm.Save"))
	    		okPressed();
	    } else {
	    	// This branch closes the dialog without saving and treats the record as unchanged, so
	    	// the report still runs.
	    	super.okPressed();
	    	nochanges = true;
	    }
	    if (saveSucceeded || nochanges) {
			// The report gets a one-element list wrapping the current baptism and is opened on the
			// main window's shell, because this dialog may already have been closed.
			List<Result> id = new ArrayList<Result>();
			id.add(new BaptismResult(getView().getBaptism()));
	    	Sequence.execSequence(new SeqReportBaptismDetails(DlgMain.instance().getShell(), id, false));
	    }
	}
	//---------------------------------------------------------------------
	protected void okPressed() {
		if (getView().collect()) {
			DlgComment dlg = new DlgComment(this);

			boolean save = false;
			if (getView().askCommentOnSave()) {
				if (dlg.open() == Window.OK) {
					// The entered comment is set on the baptism before saving, so it is written
					// together with the record.
					getView().getBaptism().setModifiedComment(dlg.getCommentText());
					save = true;
				}
			} else
				save = true;

			// super.okPressed runs only if save() returns true, and save() also returns true for
			// Skip, so a skip closes the dialog without writing anything.
			if (save && save())
				super.okPressed();
		}
	}
	//---------------------------------------------------------------------
	/**
	 * Load the content of the module
	 * Called when the dialog is open
	 */
	private boolean load() {
		// The flag is reset first so that a success from an earlier open is not reused.
		loadSucceeded = false;
		IRunnableWithProgress loadPerson = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				try {
					getView().load(monitor);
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

		Operation.run(getShell(), true, loadPerson);
		// Unlike the save path, the view is refreshed even when the load failed.
		getView().refresh();
		return loadSucceeded;
	}
	//---------------------------------------------------------------------
	private boolean save() {
		// Only updates of an existing baptism go through the SeqCanSaveBaptism check; additions
		// save directly.
		if (getView().getMode() == ISave.SaveMode.SaveUpdate) {
			// Ask whether an existing baptism may be saved, skipped or not saved
			if (seqCanSaveBaptism == null)
				seqCanSaveBaptism = new SeqCanSaveBaptism(getShell());
			seqCanSaveBaptism.setObject(getView().getBaptism());
			Sequence.execSequence(seqCanSaveBaptism);
			// Any action other than Save ends here: Skip returns true, as if the save had
			// succeeded, and anything else returns false, which keeps the dialog open.
			if (seqCanSaveBaptism.getSaveAction() != SeqCanSave.SaveAction.Save)
				return (seqCanSaveBaptism.getSaveAction() == SeqCanSave.SaveAction.Skip);
		}

		saveSucceeded = false;
		IRunnableWithProgress savePerson = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				try {
					// The view's own result becomes the outcome, and the commit follows even when
					// that result is false.
					saveSucceeded = getView().save(monitor);
					Session.connection().commit();
				} catch (SQLException ex) {
					monitor.done();
					Session.rollback();
					SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("Save"));
					saveSucceeded = false;
				}
			}
		};
		Operation.run(getShell(), true, savePerson);

		return saveSucceeded;
	}
}
