package eelk.koguja.app.dlg;

import eelk.koguja.app.preference.preference.Preferences;
import eelk.koguja.app.seq.SeqCanSave;
import eelk.koguja.app.seq.SeqCanSaveConfirmation;
import eelk.koguja.app.seq.SeqReportConfirmationDetails;
import eelk.koguja.app.seq.Sequence;
import eelk.koguja.app.util.util.GuiUtil;
import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.app.view.ISave;
import eelk.koguja.app.view.VConfirmationEdit;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.preference.IPreferenceStore;
import eelk.koguja.lib.search.ConfirmationResult;
import eelk.koguja.lib.search.Result;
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
import org.eclipse.jface.window.Window;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Confirmation edit dialog.
 */
public class DlgConfirmationEdit extends DlgEdit {

    private static final Logger logger = LogManager.getLogger(DlgConfirmationEdit.class);

    /** Minimum width of this dialog. */
    private static final int MIN_WIDTH = 730;

    /** Minimum height of this dialog. */
    private static final int MIN_HEIGHT = 760;

    /** Confirmation window width preference. */
    private static final String CONFIRMATION_EDIT_WIDTH = "confirmation_edit.width";

    /** Confirmation window height preference. */
    private static final String CONFIRMATION_EDIT_HEIGHT = "confirmation_edit.height";

    /** Confirmation window x location. */
    private static final String CONFIRMATION_EDIT_X = "confirmation_edit.x";

    /** Confirmation window y location. */
    private static final String CONFIRMATION_EDIT_Y = "confirmation_edit.y";

    /** True when load was successful. Used to communicate information between threads. */
    private boolean loadSucceeded;

    /**
     * True when save was successful. Used to communicate information between threads.
     */
    private boolean saveSucceeded;

    /** Used to check that persisted object has not been updated by someone else. */
    private SeqCanSaveConfirmation seqCanSaveConfirmation;

    private VConfirmationEdit vwConfirmationEdit;

    public DlgConfirmationEdit(Shell parentShell) {
        super(parentShell);
    }

    public DlgConfirmationEdit(IShellProvider shellProvider) {
        super(shellProvider);
    }

    public VConfirmationEdit getView() {
        return vwConfirmationEdit;
    }

    /**
     * Loads the dialog and brings it up.
     *
     * @return The dialog's return value.
     */
    @Override
    public int open() {
        // The view exists only after create(), and load() below needs it, so the dialog is built
        // first. This covers the first open and reopening after a close disposed the widgets.
        if ((getView() == null) || getView().isDisposed()) {
            create();
        }

        // When loading fails, the dialog is never shown and the caller gets CANCEL.
        if (load()) {
            return super.open();
        }
        return Window.CANCEL;
    }

    /**
     * Sets the contents.
     *
     * @param parent The parent composite.
     * @return The created Control.
     */
    @Override
    public Control createContents(Composite parent) {
        Composite panel = (Composite) super.createContents(parent);
        getShell().setText(Resources.getString("DlgConfirmationEdit"));
        getShell().setMinimumSize(MIN_WIDTH, MIN_HEIGHT);

        IPreferenceStore store = Preferences.getStore();

        // Size is restored only when both width and height were stored. A partial pair is ignored
        // and the shell keeps its default size.
        if (store.contains(CONFIRMATION_EDIT_WIDTH) && store.contains(CONFIRMATION_EDIT_HEIGHT)) {
            getShell().setSize(store.getInt(CONFIRMATION_EDIT_WIDTH), store.getInt(CONFIRMATION_EDIT_HEIGHT));
        }

        // Restore window location if possible..
        if (store.contains(CONFIRMATION_EDIT_X) && store.contains(CONFIRMATION_EDIT_Y)) {
            getShell().setLocation(store.getInt(CONFIRMATION_EDIT_X), store.getInt(CONFIRMATION_EDIT_Y));
        }

        return panel;
    }

    /**
     * {@inheritDoc}
     *
     * <p> Creates and lays out the contents of the dialog.
     *
     * @param parent The parent composite.
     * @return The created Control.
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite panel = (Composite) super.createDialogArea(parent);
        vwConfirmationEdit = new VConfirmationEdit(panel);
        vwConfirmationEdit.setLayoutData(new GridData(GridData.FILL_BOTH));

        return panel;
    }

    /**
     * {@inheritDoc}
     *
     * <p> Overridden to create an additional Custom button.
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Save uses OK_ID, so pressing it runs okPressed and the comment prompt.
        createButton(parent, IDialogConstants.OK_ID, Resources.getGenString("Save"), false);
        // Report button uses id 2.
        createButton(parent, 2, Resources.getString("DlgConfirmationEdit.btnReport"), false);
        createButton(parent, IDialogConstants.CANCEL_ID, Resources.getGenString("Cancel"), false);
    }

    /**
     * Saves the window size and location.
     */
    @Override
    protected void savePreferences() {
        super.savePreferences();
        IPreferenceStore store = Preferences.getStore();

        store.setValue(CONFIRMATION_EDIT_WIDTH, getShell().getSize().x);
        store.setValue(CONFIRMATION_EDIT_HEIGHT, getShell().getSize().y);

        store.setValue(CONFIRMATION_EDIT_X, getShell().getLocation().x);
        store.setValue(CONFIRMATION_EDIT_Y, getShell().getLocation().y);
    }

    /**
     * Used to trap the report. If the report button was pressed save the dialog, then
     * execute SeqReportConfirmationDetails.
     */
    @Override
    protected void buttonPressed(int buttonId) {
        // The base handling only acts on the OK and Cancel ids, so id 2 reaches the code below
        // unchanged.
        super.buttonPressed(buttonId);

        if (buttonId == 2) {
            // If the view data does not collect, no save and no report happen, and the dialog
            // stays open.
            if (vwConfirmationEdit.collect()) {
                boolean nochanges = false;

                // If the user made some changes and the
                // comment is required to save the confirmation then ask for it.
                if (vwConfirmationEdit.getMode().equals(ISave.SaveMode.SaveAdd) ||
                        (vwConfirmationEdit.getMode().equals(ISave.SaveMode.SaveUpdate) &&
                                vwConfirmationEdit.askCommentOnSave())) {
                    if (GuiUtil.confirmationDialog(getShell(), "Msg.Confirm.Save")) {
                        okPressed();
                    }
                }
                else {
                    // Otherwise the dialog is closed through the base OK handling without calling
                    // save().
                    super.okPressed();
                    nochanges = true;
                }

                // If saved or closed with no changes then do the report.
                if (saveSucceeded || nochanges) {
                    // The report sequence takes a list of results, so the single confirmation is
                    // wrapped in one.
                    List<Result> id = new ArrayList<>();
                    id.add(new ConfirmationResult(getView().getConfirmation()));
                    // Report confirmation details.
                    Sequence.execSequence(new SeqReportConfirmationDetails(DlgMain.instance()
                            .getShell(), id, false));
                }
            }
        }
    }

    /**
     * Called when OK button is pressed. Collects data from the view and if successful
     * open a comment dialog before saving the changes.
     */
    @Override
    protected void okPressed() {
        // Invalid input leaves the dialog open with nothing saved.
        if (getView().collect()) {
            DlgComment dlg = new DlgComment(this);
            boolean save = false;
            // When a comment is required and the comment dialog is cancelled, nothing is saved and
            // the dialog stays open.
            if (getView().askCommentOnSave()) {
                if (dlg.open() == Window.OK) {
                    getView().getConfirmation().setModifiedComment(dlg.getCommentText());
                    save = true;
                }
            }
            else {
                save = true;
            }
            if (save) {
                if (save()) {
                    // The dialog closes only when save() reports success, which includes a skipped
                    // save.
                    super.okPressed();
                }
            }
        }
    }

    /**
     * Uses a runnable with progress to load the confirmation.
     *
     * @return True on success, false on failure
     */
    private boolean load() {

        // Reset because the field keeps its value from a previous open.
        loadSucceeded = false;

        IRunnableWithProgress loadPerson = new IRunnableWithProgress() {
            @Override
            public void run(IProgressMonitor p) throws InvocationTargetException, InterruptedException {
                try {
                    getView().load(p);
                    // Commit even after a read so the transaction is ended. Failures roll back
                    // instead.
                    Session.connection().commit();
                    loadSucceeded = true;
                }
                catch (SQLException ex) {
                    // The monitor is finished before the error is shown.
                    p.done();
                    Session.rollback();
                    SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("Load"));
                    loadSucceeded = false;
                }
                catch (ObjectNotFound ex) {
                    p.done();
                    Session.rollback();
                    SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("ObjectNotFound"));
                    loadSucceeded = false;
                }
            }
        };
        Operation.run(getShell(), true, loadPerson);
        // Refresh runs whether or not loading succeeded. The runnable reports its outcome only
        // through loadSucceeded.
        getView().refresh();
        return loadSucceeded;
    }

    /**
     * Wrapper method that calls upon the view to save changes.
     *
     * @return True when saved or the save was skipped, false otherwise.
     */
    private boolean save() {

        // Only updates are checked against the stored object. Adds go straight to saving.
        if (getView().getMode() == ISave.SaveMode.SaveUpdate) {
            // The check sequence is created once and reused on later saves.
            if (seqCanSaveConfirmation == null) {
                seqCanSaveConfirmation = new SeqCanSaveConfirmation(getShell());
            }

            seqCanSaveConfirmation.setObject(getView().getConfirmation());
            Sequence.execSequence(seqCanSaveConfirmation);
            // Any action other than Save stops here. Skip counts as success without writing, and
            // every other action counts as failure.
            if (seqCanSaveConfirmation.getSaveAction() != SeqCanSave.SaveAction.Save) {
                return seqCanSaveConfirmation.getSaveAction() == SeqCanSave.SaveAction.Skip;
            }
        }

        // Cleared before the run so a previous result cannot leak into this one.
        saveSucceeded = false;

        IRunnableWithProgress savePerson = new IRunnableWithProgress() {
            @Override
            public void run(IProgressMonitor p) throws InvocationTargetException, InterruptedException {
                try {
                    saveSucceeded = getView().save(p);
                    // Commit happens even when the view's save returns false.
                    Session.connection().commit();
                }
                catch (SQLException ex) {
                    p.done();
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
