/*
 * Edits one funeral record in a VFuneralEdit view, with Save, report and Cancel buttons, and
 * remembers the window size and position. open rebuilds the shell if the view is missing or
 * disposed, then loads the funeral; the dialog is shown only if the load committed, otherwise
 * CANCEL is returned. Saving runs okPressed, then collect, then an optional comment dialog, then
 * save. For updates, save first passes a SeqCanSaveFuneral check, then runs the view's save in a
 * progress operation and commits or rolls back the Session connection. The report button goes
 * through this save path before running SeqReportFuneralDetails. loadSucceeded and saveSucceeded
 * carry results out of the runnables.
 */
package eelk.koguja.app.dlg;

import eelk.koguja.app.preference.preference.Preferences;
import eelk.koguja.app.seq.SeqCanSave;
import eelk.koguja.app.seq.SeqCanSaveFuneral;
import eelk.koguja.app.seq.SeqReportFuneralDetails;
import eelk.koguja.app.seq.Sequence;
import eelk.koguja.app.util.util.GuiUtil;
import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.app.view.ISave;
import eelk.koguja.app.view.VFuneralEdit;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.preference.IPreferenceStore;
import eelk.koguja.lib.search.FuneralResult;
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
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog DlgFuneralEdit allows creating/editing of Funeral details.
 */
public class DlgFuneralEdit extends DlgEdit {
	private static final Logger logger = LogManager.getLogger(DlgFuneralEdit.class);
	private static final int MIN_WIDTH = 650;
	private static final int MIN_HEIGHT = 760;
	/**
	 * Preference keys for shell size and location; savePreferences writes them and createContents
	 * reads them back.
	 */
	private static final String FUNERAL_EDIT_WIDTH = "funeral_edit.width";
	private static final String FUNERAL_EDIT_HEIGHT = "funeral_edit.height";
	private static final String FUNERAL_EDIT_X = "funeral_edit.x";
	private static final String FUNERAL_EDIT_Y = "funeral_edit.y";

	/**
	 * Written inside the load and save runnables and read after Operation.run returns, since the
	 * runnables cannot return a value.
	 */
	private boolean loadSucceeded;
	private boolean saveSucceeded;
	/**
	 * Created on the first update save and reused for later ones, with the current funeral set
	 * before each run.
	 */
	private SeqCanSaveFuneral seqCanSaveFuneral;

	private VFuneralEdit vwFuneralEdit;


	public DlgFuneralEdit(Shell parentShell) {
		super(parentShell);
	}
	
	public DlgFuneralEdit(IShellProvider shellProvider) {
		super(shellProvider);
	}

	public VFuneralEdit getView() {
		return vwFuneralEdit;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override public int open() {
		// A closed dialog leaves a disposed view, so create rebuilds the widgets before load fills
		// them.
		if (getView() == null || getView().isDisposed()) {
			create();
		}
		// A failed load returns CANCEL without ever showing the dialog.
		return load() ? super.open() : CANCEL;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Control createContents(Composite parent) {
		Composite panel = (Composite)super.createContents(parent);
		getShell().setText(Resources.getString("DlgFuneralEdit"));	//$NON-NLS-1$
		getShell().setMinimumSize(MIN_WIDTH, MIN_HEIGHT);
		
		IPreferenceStore store = Preferences.getStore();
		// Size is restored only when both keys exist, and location likewise, so a half-stored pair
		// keeps the default geometry.
		if (store.contains(FUNERAL_EDIT_WIDTH) && store.contains(FUNERAL_EDIT_HEIGHT)) {
			getShell().setSize(store.getInt(FUNERAL_EDIT_WIDTH), store.getInt(FUNERAL_EDIT_HEIGHT));
		}
		if (store.contains(FUNERAL_EDIT_X) && store.contains(FUNERAL_EDIT_Y)) {
			getShell().setLocation(store.getInt(FUNERAL_EDIT_X), store.getInt(FUNERAL_EDIT_Y));
		}
		
		return panel;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite panel = (Composite)super.createDialogArea(parent);
		
		vwFuneralEdit = new VFuneralEdit(panel);
		vwFuneralEdit.setLayoutData(new GridData(GridData.FILL_BOTH));
		return panel;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, Resources.getGenString("Save"), false);
		// The report button uses id 2, and buttonPressed tests the same literal, so the two must
		// change together.
		createButton(parent, 2, Resources.getString("DlgFuneralEdit.btnReport"), false);	// report button
		createButton(parent, IDialogConstants.CANCEL_ID, Resources.getGenString("Cancel"), false);
	}

	@Override
	protected void savePreferences() {
		super.savePreferences();
		
		IPreferenceStore store = Preferences.getStore();
		// Stores the current size and location under the keys that createContents reads the next
		// time the dialog opens.
		store.setValue(FUNERAL_EDIT_WIDTH, getShell().getSize().x);
		store.setValue(FUNERAL_EDIT_HEIGHT, getShell().getSize().y);
		store.setValue(FUNERAL_EDIT_X, getShell().getLocation().x);
		store.setValue(FUNERAL_EDIT_Y, getShell().getLocation().y);
	}

	@Override protected void buttonPressed(int buttonId) {
		super.buttonPressed(buttonId);
		// report button: save if needed, then show the funeral details report
		if (buttonId == 2 && vwFuneralEdit.collect()) {
			// Set when nothing needs saving, which still allows the report to run without a save.
			boolean nochanges = false;
			// This branch applies when the mode is neither SaveAdd nor a SaveUpdate that asks for
			// a comment, for example SaveUpdate with askCommentOnSave false; it calls the
			// inherited okPressed and skips this class's save. SaveAdd, or an update that wants a
			// comment, goes to the confirmation instead.
			if (!vwFuneralEdit.getMode().equals(ISave.SaveMode.SaveAdd) && (!vwFuneralEdit.getMode().equals(ISave.SaveMode.SaveUpdate) || !vwFuneralEdit.askCommentOnSave())) {
				super.okPressed();
				nochanges = true;
			} else if (GuiUtil.confirmationDialog(getShell(), "Msg.Confirm.Save")) {
				// Runs the full save path, comment prompt included; its outcome is read from
				// saveSucceeded below.
				okPressed();
			}
			if (saveSucceeded || nochanges) {
				List<Result> results = new ArrayList<>();
				// The report gets a one-element result list wrapping the funeral currently held by
				// the view.
				results.add(new FuneralResult(getView().getFuneral()));
				Sequence.execSequence(new SeqReportFuneralDetails(DlgMain.instance().getShell(), results, false));
			}
		}
	}

	@Override
	protected void okPressed() {
		// If collect returns false, nothing further happens and the dialog stays open.
		if (getView().collect()) {
			DlgComment dlg = new DlgComment(this);
			boolean save = false;
			// Cancelling the comment dialog leaves save false, so nothing is written and the
			// dialog stays open.
			if (this.getView().askCommentOnSave()) {
				if (dlg.open() == IDialogConstants.OK_ID) {
					this.getView().getFuneral().setModifiedComment(dlg.getCommentText());
					save = true;
				}
			} else {
				save = true;
			}
			// The inherited okPressed runs only when save returns true, including the Skip case
			// from SeqCanSaveFuneral.
			if (save && save()) {
				super.okPressed();
			}
		}
	}

	private boolean load() {
		// Reset before each load so that the value read after Operation.run reflects only this
		// attempt.
		loadSucceeded = false;
		IRunnableWithProgress loadPerson = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor p) throws InvocationTargetException, InterruptedException {
				try {
					getView().load(p);
					// The commit ends the load transaction; each failure path rolls back, reports
					// the error and leaves loadSucceeded false.
					Session.connection().commit();
					loadSucceeded = true;
				} catch (SQLException ex) {
					p.done();
					Session.rollback();
					SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("Load"));
					loadSucceeded = false;
				} catch (ObjectNotFound ex) {
					p.done();
					Session.rollback();
					SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("ObjectNotFound")); //$NON-NLS-1$
					loadSucceeded = false;
				}
			}
		};
		Operation.run(getShell(), true, loadPerson);
		// Refresh runs after a failed load too; open then returns CANCEL.
		getView().refresh();
		return loadSucceeded;
	}
	
	private boolean save() {
		// Only updates are checked by SeqCanSaveFuneral; adds go straight to the save runnable.
		if (getView().getMode() == ISave.SaveMode.SaveUpdate) {
			if (seqCanSaveFuneral == null) {
				seqCanSaveFuneral = new SeqCanSaveFuneral(getShell());
			}
			seqCanSaveFuneral.setObject(getView().getFuneral());
			Sequence.execSequence(seqCanSaveFuneral);
			// Save falls through to the write. Skip returns true without writing, so okPressed
			// still proceeds; any other action returns false and keeps the dialog open.
			if (seqCanSaveFuneral.getSaveAction() != SeqCanSave.SaveAction.Save) {
				return seqCanSaveFuneral.getSaveAction() == SeqCanSave.SaveAction.Skip;
			}
		}

		// Preset to true, then replaced by the view's save result, or by false on SQLException.
		saveSucceeded = true;
		IRunnableWithProgress savePerson = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor p) throws InvocationTargetException, InterruptedException {
				try {
					// The commit below runs whenever save returns without an exception, whatever
					// boolean it returns.
					saveSucceeded = getView().save(p);
					Session.connection().commit();
				} catch (SQLException ex) {
					p.done();
					Session.rollback();
					SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("Save")); //$NON-NLS-1$
					saveSucceeded = false;
				}
			}
		};
		Operation.run(getShell(), true, savePerson);
		return saveSucceeded;
	}
}
