package eelk.koguja.app.dlg;

import eelk.koguja.app.preference.preference.Preferences;
import eelk.koguja.app.seq.SeqCanSave;
import eelk.koguja.app.seq.SeqCanSaveDonation;
import eelk.koguja.app.seq.SeqReportDonationDetails;
import eelk.koguja.app.seq.Sequence;
import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.app.view.ISave;
import eelk.koguja.app.view.VDonationEdit;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.preference.IPreferenceStore;
import eelk.koguja.lib.search.DonationResult;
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
 * Donation edit dialog.
 */
public class DlgDonationEdit extends DlgEdit {

    private static final Logger logger = LogManager.getLogger(DlgDonationEdit.class);

    /** Minimum width of this dialog. */
    private static final int MIN_WIDTH = 730;

    /** Minimum height of this dialog. */
    private static final int MIN_HEIGHT = 555;

    /** Donation window width preference. */
    private static final String DONATION_EDIT_WIDTH = "donation_edit.width";

    /** Donation window height preference. */
    private static final String DONATION_EDIT_HEIGHT = "donation_edit.height";

    /** Donation window x location. */
    private static final String DONATION_EDIT_X = "donation_edit.x";

    /** Donation window y location. */
    private static final String DONATION_EDIT_Y = "donation_edit.y";

    /** True when load was successful. Used to communicate information between threads. */
    private boolean loadSucceeded;

    /**
     * True when save was successful. Used to communicate information between threads.
     */
    private boolean saveSucceeded;

    /** Used to check that persisted object has not been updated by someone else. */
    private SeqCanSaveDonation seqCanSaveDonation;

    private VDonationEdit vwDonationEdit;

    public DlgDonationEdit(Shell parentShell) {
        super(parentShell);
    }

    public DlgDonationEdit(IShellProvider modalParent) {
        super(modalParent);
    }

    public VDonationEdit getView() {
        return vwDonationEdit;
    }

    /**
     * Loads the dialog and brings it up.
     *
     * @return The dialog's return value.
     */
    @Override
    public int open() {
        // The view exists only after create(), and load() needs it, so the dialog is built first,
        // including on reopening after disposal.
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
     * Sets the contents for the dialog.
     *
     * @param parent The parent composite.
     * @return The created Control.
     */
    @Override
    public Control createContents(Composite parent) {

        Composite panel = (Composite) super.createContents(parent);

        getShell().setText(Resources.getString("DlgDonationEdit"));
        getShell().setMinimumSize(MIN_WIDTH, MIN_HEIGHT);

        IPreferenceStore store = Preferences.getStore();

        // Restore window size if possible.
        if (store.contains(DONATION_EDIT_WIDTH) && store.contains(DONATION_EDIT_HEIGHT)) {
            getShell().setSize(store.getInt(DONATION_EDIT_WIDTH), store.getInt(DONATION_EDIT_HEIGHT));
        }

        // Restore window location if possible..
        if (store.contains(DONATION_EDIT_X) && store.contains(DONATION_EDIT_Y)) {
            getShell().setLocation(store.getInt(DONATION_EDIT_X), store.getInt(DONATION_EDIT_Y));
        }

        return panel;
    }

    /**
     * {@inheritDoc}
     *
     * <p>Creates and lays out the contents of the dialog.
     *
     * @param parent The parent composite.
     * @return The created Control.
     */
    @Override
    protected Control createDialogArea(Composite parent) {

        Composite panel = (Composite) super.createDialogArea(parent);
        vwDonationEdit = new VDonationEdit(panel);
        vwDonationEdit.setLayoutData(new GridData(GridData.FILL_BOTH));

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
        // Order button uses id 2.
        createButton(parent, 2, Resources.getString("DlgDonationEdit.btnOrder"), false);
        createButton(parent, IDialogConstants.CANCEL_ID, Resources.getGenString("Cancel"), false);
    }

    /**
     * Overridden to add the window size and position to the base class's preferences.
     */
    @Override
    protected void savePreferences() {
        super.savePreferences();
        IPreferenceStore store = Preferences.getStore();

        store.setValue(DONATION_EDIT_WIDTH, getShell().getSize().x);
        store.setValue(DONATION_EDIT_HEIGHT, getShell().getSize().y);

        store.setValue(DONATION_EDIT_X, getShell().getLocation().x);
        store.setValue(DONATION_EDIT_Y, getShell().getLocation().y);
    }

    /**
     * Used to trap the order. If the order button was pressed save the dialog, then
     * execute SeqReportDonationDetails.
     */
    @Override
    protected void buttonPressed(int buttonId) {
        // The base handling only acts on the OK and Cancel ids, so id 2 reaches the code below.
        super.buttonPressed(buttonId);

        if (buttonId == 2) {
            // The Order button always goes through the full save path, including collecting input,
            // the comment prompt and the update check.
            okPressed();
            // The order report runs only when saveSucceeded is set.
            if (saveSucceeded) {
                List<Result> id = new ArrayList<>();
                // The report takes a list of results. The donation is wrapped with both extra
                // arguments null.
                id.add(new DonationResult(getView().getDonation(), null, null));
                // Report donation order.
                Sequence.execSequence(new SeqReportDonationDetails(DlgMain.instance().getShell(), id, false));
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
                    getView().getDonation().setModifiedComment(dlg.getCommentText());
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
     * Performs load operation in another thread.
     *
     * @return True on success, false on failure.
     */
    private boolean load() {

        IRunnableWithProgress loadDonation = new IRunnableWithProgress() {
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

        Operation.run(getShell(), true, loadDonation);
        // Refresh runs whether or not loading succeeded. The outcome reaches this thread only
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
            if (seqCanSaveDonation == null) {
                seqCanSaveDonation = new SeqCanSaveDonation(getShell());
            }

            seqCanSaveDonation.setObject(getView().getDonation());
            Sequence.execSequence(seqCanSaveDonation);
            // Any action other than Save stops here. Skip counts as success without writing, and
            // every other action counts as failure.
            if (seqCanSaveDonation.getSaveAction() != SeqCanSave.SaveAction.Save) {
                return seqCanSaveDonation.getSaveAction() == SeqCanSave.SaveAction.Skip;
            }
        }

        IRunnableWithProgress saveDonation = new IRunnableWithProgress() {
            @Override
            public void run(IProgressMonitor p) throws InvocationTargetException, InterruptedException {
                try {
                    saveSucceeded = getView().save(p);
                    // Commit happens even when the view's save returns false. SQL failures roll
                    // back and count as a failed save.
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

        Operation.run(getShell(), true, saveDonation);
        return saveSucceeded;
    }
}
