/*
 * Edits one wedding in a VWeddingEdit view and restores and remembers the shell's size and
 * position through the preference store. open creates the contents if the view is missing or
 * disposed; load then fills the view inside a progress runnable, and the dialog is shown only if
 * loading succeeded. Saving goes through okPressed: the view validates with collect, an optional
 * comment is asked for, save consults SeqCanSaveWedding for updates, and the view writes the data
 * while the session commits or rolls back. The extra Report button (id 2) saves first when needed,
 * then runs SeqReportWeddingDetails for the wedding.
 */
package eelk.koguja.app.dlg;

import eelk.koguja.app.preference.preference.Preferences;
import eelk.koguja.app.seq.SeqCanSave;
import eelk.koguja.app.seq.SeqCanSaveWedding;
import eelk.koguja.app.seq.SeqReportWeddingDetails;
import eelk.koguja.app.seq.Sequence;
import eelk.koguja.app.util.util.GuiUtil;
import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.app.view.ISave;
import eelk.koguja.app.view.VWeddingEdit;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.preference.IPreferenceStore;
import eelk.koguja.lib.search.Result;
import eelk.koguja.lib.search.WeddingResult;
import eelk.koguja.lib.util.Resources;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog for editing a wedding.
 */
public class DlgWeddingEdit extends DlgEdit {
    private static final Logger logger = LogManager
	    .getLogger(DlgWeddingEdit.class);

    private static final int MIN_WIDTH = 730;
    private static final int MIN_HEIGHT = 760;

    /**
     * Preference keys for the last shell width, height and screen position; savePreferences writes
     * them and createContents reads them back.
     */
    private static final String WEDDING_EDIT_WIDTH = "wedding_edit.width"; //$NON-NLS-1$
    private static final String WEDDING_EDIT_HEIGHT = "wedding_edit.height"; //$NON-NLS-1$
    private static final String WEDDING_EDIT_X = "wedding_edit.x"; //$NON-NLS-1$
    private static final String WEDDING_EDIT_Y = "wedding_edit.y"; //$NON-NLS-1$

    private VWeddingEdit vwWeddingEdit;
    private boolean loadSucceeded;
    /**
     * Set by save and read by buttonPressed to decide whether the report may run after okPressed.
     */
    private boolean saveSucceeded;
    /**
     * Created on the first update save and reused afterwards; setObject points it at the current
     * wedding each time.
     */
    private SeqCanSaveWedding seqCanSaveWedding;

    /**
     * Shell based constructor.
     * 
     * @param shell
     *            The shell.
     */
    public DlgWeddingEdit(Shell shell) {
	super(shell);
    }

    /**
     * Parent shell provider based constructor.
     * 
     * @param modalParent
     *            The parent shell provider.
     */
    public DlgWeddingEdit(IShellProvider modalParent) {
	super(modalParent);
    }

    public VWeddingEdit getView() {
	return vwWeddingEdit;
    }

    /**
     * Open the edit dialog.
     * 
     * @see org.eclipse.jface.window.Window#open()
     */
    public int open() {
	// The view is only built inside create, so a new or closed dialog must be created before load
	// can use it.
	if ((getView() == null) || getView().isDisposed()) {
	    create();
	}

	return load() ? super.open() : CANCEL;
    }

    /**
     * Create edit area.
     * 
     * @see org.eclipse.jface.dialogs.Dialog#createContents(org.eclipse.swt.widgets.Composite)
     */
    public Control createContents(Composite parent) {
	Composite panel = (Composite) super.createContents(parent);
	getShell().setText(Resources.getString("DlgWeddingEdit"));
	getShell().setMinimumSize(MIN_WIDTH, MIN_HEIGHT);
	IPreferenceStore store = Preferences.getStore();
	// The size is restored only when both keys exist, so a partial entry leaves the default size;
	// the location follows the same rule.
	if (store.contains(WEDDING_EDIT_WIDTH)
		&& store.contains(WEDDING_EDIT_HEIGHT)) {
	    getShell().setSize(store.getInt(WEDDING_EDIT_WIDTH),
		    store.getInt(WEDDING_EDIT_HEIGHT));
	}
	if (store.contains(WEDDING_EDIT_X) && store.contains(WEDDING_EDIT_Y)) {
	    getShell().setLocation(store.getInt(WEDDING_EDIT_X),
		    store.getInt(WEDDING_EDIT_Y));
	}

	return panel;
    }

    /**
     * Create the save, report and cancel buttons. The report button uses id 2.
     * 
     * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
     */
    protected void createButtonsForButtonBar(Composite parent) {
	createButton(parent, IDialogConstants.OK_ID, Resources
		.getGenString("Save"), false); //$NON-NLS-1$
	// Id 2 is neither OK_ID nor CANCEL_ID, so presses of this button reach the report branch in
	// buttonPressed.
	createButton(parent, 2, Resources
		.getString("DlgWeddingEdit.btnReport"), false); //$NON-NLS-1$
	createButton(parent, IDialogConstants.CANCEL_ID, Resources
		.getGenString("Cancel"), false); //$NON-NLS-1$
    }

    /**
     * Create the main edit panel.
     * 
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    protected Control createDialogArea(Composite parent) {
	Composite panel = (Composite) super.createDialogArea(parent);

	vwWeddingEdit = new VWeddingEdit(panel);
	vwWeddingEdit.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL
		| GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL
		| GridData.FILL_BOTH));

	return panel;
    }

    protected void savePreferences() {
	super.savePreferences();

	IPreferenceStore store = Preferences.getStore();
	store.setValue(WEDDING_EDIT_WIDTH, getShell().getSize().x);
	store.setValue(WEDDING_EDIT_HEIGHT, getShell().getSize().y);
	store.setValue(WEDDING_EDIT_X, getShell().getLocation().x);
	store.setValue(WEDDING_EDIT_Y, getShell().getLocation().y);
    }

    /**
     * Process button press.
     * 
     * @see org.eclipse.jface.dialogs.Dialog#buttonPressed(int)
     */
    protected void buttonPressed(int buttonId) {
	super.buttonPressed(buttonId);
	if (buttonId == 2) {
	    if (vwWeddingEdit.collect()) {
		boolean nochanges = false;
		// Saving is offered only for a new wedding, or for an update whose view asks for a
		// comment. Every other case calls the superclass okPressed directly, skips save, and
		// counts as no changes.
		if (vwWeddingEdit.getMode().equals(ISave.SaveMode.SaveAdd)
			|| (vwWeddingEdit.getMode().equals(ISave.SaveMode.SaveUpdate) && vwWeddingEdit
				.askCommentOnSave())) {
		    if (GuiUtil.confirmationDialog(getShell(),
			    "Msg.Confirm.Save")) {
			okPressed();
		    }
		} else {
		    super.okPressed();
		    nochanges = true;
		}
		// The report runs only after a successful save or when nothing needed saving. It gets a
		// one-element result list and is parented to the main window's shell.
		if (saveSucceeded || nochanges) {
		    List<Result> id = new ArrayList<Result>();
		    id.add(new WeddingResult(getView().getWedding()));
		    Sequence
			    .execSequence(new SeqReportWeddingDetails(DlgMain
				    .instance().getShell(), id, false));
		}
	    }
	}
    }

    /**
     * OK button pressed. Validate and create dialog to get optional comment.
     * Save wedding if appropriate.
     */
    protected void okPressed() {
	if (getView().collect()) {
	    DlgComment dlg = new DlgComment(this);
	    boolean save = false;
	    // Cancelling the comment dialog leaves save false, so nothing is written and the dialog
	    // stays open.
	    if (getView().askCommentOnSave()) {
		if (dlg.open() == OK) {
		    getView().getWedding().setModifiedComment(
			    dlg.getCommentText());
		    save = true;
		}
	    } else {
		save = true;
	    }

	    if (save && save()) {
		super.okPressed();
	    }
	}
    }

    /**
     * Load wedding and populate components.
     * 
     * @return True if load succeeded.
     */
    private boolean load() {
	// Starts false and becomes true only after both the view load and the commit succeed.
	loadSucceeded = false;

	IRunnableWithProgress loadPerson = new IRunnableWithProgress() {
	    public void run(IProgressMonitor p) throws InvocationTargetException,
		    InterruptedException {
		try {
		    getView().load(p);
		    Session.connection().commit();
		    loadSucceeded = true;
		} catch (SQLException ex) {
		    p.done();
		    // Each failure rolls back the session and reports the error; open then returns CANCEL.
		    Session.rollback();
		    SwtExceptionHandler.instance().Ex(ex, logger,
			    Resources.getErrString("Load"));
		    loadSucceeded = false;
		} catch (ObjectNotFound ex) {
		    p.done();
		    Session.rollback();
		    SwtExceptionHandler.instance().Ex(ex, logger,
			    Resources.getErrString("ObjectNotFound"));
		    loadSucceeded = false;
		}
	    }
	};

	Operation.run(getShell(), true, loadPerson);
	// The view is refreshed only after a successful load.
	if (loadSucceeded) {
	    getView().refresh();
	}

	return loadSucceeded;
    }

    /**
     * Save wedding.
     * 
     * @return True if operation completed without error.
     */
    private boolean save() {
	if (getView().getMode() == ISave.SaveMode.SaveUpdate) {
	    if (seqCanSaveWedding == null) {
		seqCanSaveWedding = new SeqCanSaveWedding(getShell());
	    }
	    seqCanSaveWedding.setObject(getView().getWedding());
	    Sequence.execSequence(seqCanSaveWedding);
	    // Save goes on to the write. Skip returns true, so okPressed closes the dialog without
	    // writing. Any other action returns false and keeps the dialog open.
	    if (seqCanSaveWedding.getSaveAction() != SeqCanSave.SaveAction.Save) {
		return seqCanSaveWedding.getSaveAction() == SeqCanSave.SaveAction.Skip;
	    }
	}
	// A new wedding skips the can-save check and comes straight here.
	saveSucceeded = false;
	IRunnableWithProgress savePerson = new IRunnableWithProgress() {
	    public void run(IProgressMonitor p) throws InvocationTargetException,
		    InterruptedException {
		try {
		    saveSucceeded = getView().save(p);
		    // The commit follows the view's save whatever it returned; only that returned value
		    // decides saveSucceeded.
		    Session.connection().commit();
		} catch (SQLException ex) {
		    p.done();
		    Session.rollback();
		    SwtExceptionHandler.instance().Ex(ex, logger,
			    Resources.getErrString("Save"));
		    saveSucceeded = false;
		}
	    }
	};

	Operation.run(getShell(), true, savePerson);
	return saveSucceeded;
    }
}
