/*
 * Lets the user add or update one person through a VPersonEdit view and write it to the database.
 * open builds the widgets if needed and loads the person, and shows the dialog only when that load
 * succeeded. The Save button runs okPressed, which collects the form, asks for a change comment on
 * edited updates and warns about possible duplicates. It then calls save, where updates first pass
 * through SeqCanSavePerson. Each load and save commits the session on success and rolls it back on
 * SQL errors, Cancel also rolls back, and the shell's size and position are kept in the preference
 * store between openings.
 */
package eelk.koguja.app.dlg;

import eelk.koguja.app.dao.dao.MPersonSwt;
import eelk.koguja.app.preference.preference.Preferences;
import eelk.koguja.app.seq.SeqCanSave;
import eelk.koguja.app.seq.SeqCanSavePerson;
import eelk.koguja.app.seq.SeqReportPersonDetails;
import eelk.koguja.app.seq.Sequence;
import eelk.koguja.app.util.util.GuiUtil;
import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.app.view.ISave;
import eelk.koguja.app.view.VPersonEdit;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.preference.IPreferenceStore;
import eelk.koguja.lib.search.PersonResult;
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

public class DlgPersonEdit extends DlgEdit {

	/**
	 * Static class logger
	 */
	private static final Logger logger = LogManager.getLogger(DlgPersonEdit.class);
	
	// the minimum preferred dialog width
	private static final int MIN_WIDTH = 610;
	
	// the minimum preferred dialog height
	private static final int MIN_HEIGHT = 640;
	
	// button id of the report button
	private static final int REPORT_ID = 2;
	
	// preference names for dialog size and location
	private static final String PERSON_EDIT_WIDTH = "person_edit.width";
	/**
	 * These keys are written by savePreferences and read back in createContents. Width with
	 * height, and x with y, are each applied only as a pair.
	 */
	private static final String PERSON_EDIT_HEIGHT = "person_edit.height";
	private static final String PERSON_EDIT_X = "person_edit.x";
	private static final String PERSON_EDIT_Y = "person_edit.y";

	// true if load succeeded, else false
	private boolean loadSucceeded;
	// true if save succeeded, else false
	private boolean saveSucceeded;

	// the sequence to check whether a person can be saved
	private SeqCanSavePerson seqCanSavePerson;
	
	// the person view instance
	private VPersonEdit vwPersonEdit;
	
	/**
	 * Constructs a PersonEdit dialog instance
	 * 
	 * @param parentShell the parent shell, or null to create a top-level shell
	 */
	public DlgPersonEdit(Shell parentShell) {
		super(parentShell);
	}
	
	/**
	 * Constructs a PersonEdit dialog instance
	 * 
	 * @param parent the parent shell provider
	 */
	public DlgPersonEdit(IShellProvider parent) {
		super(parent);
	}
	
	/**
	 * create runs first when the view is missing or disposed, because load needs a live view. If
	 * the load fails, CANCEL is returned without the dialog ever showing.
	 */
	public int open() {
		if(getView() == null || getView().isDisposed()) create();
		if(load()) return super.open();
		else return CANCEL;
	}

	public VPersonEdit getView() {
		return vwPersonEdit;
	}

	/**
	 * @see org.eclipse.jface.dialogs.Dialog#createContents(org.eclipse.swt.widgets.Composite)
	 */
	public Control createContents(Composite parent) {
		Composite panel = (Composite)super.createContents(parent);
		getShell().setMinimumSize(MIN_WIDTH, MIN_HEIGHT);
		IPreferenceStore store = Preferences.getStore();
		if(store.contains(PERSON_EDIT_WIDTH) && store.contains(PERSON_EDIT_HEIGHT))
			getShell().setSize(store.getInt(PERSON_EDIT_WIDTH), store.getInt(PERSON_EDIT_HEIGHT));
		if(store.contains(PERSON_EDIT_X) && store.contains(PERSON_EDIT_Y))
			getShell().setLocation(store.getInt(PERSON_EDIT_X), store.getInt(PERSON_EDIT_Y));
		return panel;
	}

	/**
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createDialogArea(Composite parent) {
		vwPersonEdit = new VPersonEdit(parent);
		vwPersonEdit.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL));
		return parent;
	}

	/**
	 * @see DlgEdit#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		// Save uses OK_ID so that it is routed to okPressed. The report id 2 differs from OK_ID
		// (0) and CANCEL_ID (1), and none of the three buttons is made the default button.
		createButton(parent, IDialogConstants.OK_ID, Resources.getGenString("Save"), false);
		createButton(parent, REPORT_ID, Resources.getString("DlgPersonEdit.btnReport"), false);
		createButton(parent, IDialogConstants.CANCEL_ID, Resources.getGenString("Cancel"), false);
	}

	protected void savePreferences() {
		// The base class preferences are stored first, then the shell's current size and location
		// under the four person_edit keys.
		super.savePreferences();
		IPreferenceStore store = Preferences.getStore();
		store.setValue(PERSON_EDIT_WIDTH, getShell().getSize().x);
		store.setValue(PERSON_EDIT_HEIGHT, getShell().getSize().y);
		store.setValue(PERSON_EDIT_X, getShell().getLocation().x);
		store.setValue(PERSON_EDIT_Y, getShell().getLocation().y);
	}

	/**
	 * @see DlgEdit#buttonPressed(int)
	 */
	protected void buttonPressed(int buttonId) {
		// The base handling runs for every button first; the report branch only proceeds when
		// collect accepts the form.
		super.buttonPressed(buttonId);
		if(buttonId == REPORT_ID && getView().collect()) {
			boolean nochanges = false;
			// A new person, or an existing one with changes, needs a confirmed save before
			// reporting. An unchanged existing person skips saving and goes straight to the
			// inherited OK handling.
			if(getView().getMode().equals(ISave.SaveMode.SaveAdd) ||
					(getView().getMode().equals(ISave.SaveMode.SaveUpdate) &&
							getView().hasChanged())) {
				if(GuiUtil.confirmationDialog(getShell(), "Msg.Confirm.Save")) this.okPressed();
			} else {
				super.okPressed();
				nochanges = true;
			}
			// After a confirmed save, this check depends on saveSucceeded as set by save. The
			// report gets a single PersonResult for the current person and is parented to the main
			// window's shell rather than this dialog's.
			if(saveSucceeded || nochanges) {
				List<Result> results = new ArrayList<Result>();
				results.add(new PersonResult(this.getView().getPerson(), null));
				Sequence.execSequence(new SeqReportPersonDetails(DlgMain.instance().getShell(), results, false));
			}
		}
	}

	/**
	 * @see org.eclipse.jface.dialogs.Dialog#okPressed()
	 */
	protected void okPressed() {
		// collect the form data
		if(getView().collect()) {
			// save by default
			boolean save = true;
			
			// ask for the modified comment for edits
			DlgComment dlg = new DlgComment(this);
			// Adding never asks for a comment, and an update without changes also saves without
			// one. An update with changes needs the comment dialog to return OK.
			if(getView().getMode().equals(ISave.SaveMode.SaveAdd)) { save = true; }
			// ask for a comment on update if there are changes
			else if(getView().getMode().equals(ISave.SaveMode.SaveUpdate)) {
				if(getView().hasChanged()) {
					// Closing the comment dialog any other way cancels the save and leaves this
					// dialog open.
					if(dlg.open() == IDialogConstants.OK_ID) {
						getView().getPerson().setModifiedComment(dlg.getCommentText());
						save = true;
					} else { save = false; }
				}
			}
			
			// check if the name, surname and birth date match another person in the database
			if(save) { try {
				// The query receives the person's own id along with first name, last name and
				// birth date. If it throws, the error is reported and save stays true, so saving
				// still goes ahead.
				List<String> personsCongregations = MPersonSwt.instance().getDuplicatePersonsCongregations(
						getView().getPerson().getFirstName(),
						getView().getPerson().getLastName(),
						getView().getPerson().getBirthDate(),
						getView().getPerson().getId()
				);
				if(personsCongregations.size() > 0) {
					StringBuilder congregations = new StringBuilder();
					// Each match adds a line of the form "congregation: first last, birth date,
					// code", where only the congregation differs between lines. For example,
					// matches in congregations A and B give two such lines, each after a newline.
					for(int i=0; i<personsCongregations.size(); i++) {
						congregations.append("\n").
							append(personsCongregations.get(i)).
							append(": ").
							append(getView().getPerson().getFirstName()).append(" ").
							append(getView().getPerson().getLastName()).append(", ").
							append(getView().getPerson().getBirthDate()).append(", ").
							append(getView().getPerson().getCode());
					}
					// ask the user to continue
					if(!GuiUtil.confirmationDialog(getShell(), "Err.VPersonEdit.DuplicatesFound", congregations.toString())) {
						// Declining the warning keeps the dialog open without saving.
						save = false;
					}
				}
			} catch(SQLException e) { SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("Save")); } }
			
			// The inherited OK handling runs only when save reports success, and that includes the
			// Skip case, which writes nothing.
			if(save) if(save()) {
				super.okPressed();
			}
		}
	}
	
	/**
	 * @see org.eclipse.jface.dialogs.Dialog#cancelPressed()
	 */
	protected void cancelPressed() {
		// Uncommitted work in the session is rolled back before the base cancel handling.
		Session.rollback();
		super.cancelPressed();
	}

	/**
	 * Runs the view's load, commits it so that no transaction stays open, and records the outcome
	 * in loadSucceeded. A missing person is reported with the ObjectNotFound message instead of
	 * the generic load one.
	 */
	private boolean load() {
		IRunnableWithProgress loadPerson = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				try {
					// run the load in a background thread
					getView().load(monitor);
					Session.connection().commit();
					loadSucceeded = true;
				} catch(SQLException ex) {
					monitor.done();
					Session.rollback();
					SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("Load"));
					loadSucceeded = false;
				} catch(ObjectNotFound ex) {
					monitor.done();
					Session.rollback();
					SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("ObjectNotFound"));
					loadSucceeded = false;
				}
			}			
		};
		// The view is refreshed after the run even when the load failed.
		Operation.run(getShell(), true, loadPerson);
		// refresh the form with the new data
		getView().refresh();
		return loadSucceeded;
	}

	/**
	 * Only updates are checked by SeqCanSavePerson, which is created once and reused with the
	 * current person each time. Save continues to the database write, Skip returns true with
	 * nothing written, and any other action returns false so the dialog stays open.
	 */
	private boolean save() {
		// update
		if(getView().getMode() == ISave.SaveMode.SaveUpdate) {
			if(seqCanSavePerson == null) seqCanSavePerson = new SeqCanSavePerson(getShell());
			seqCanSavePerson.setObject(getView().getPerson());
			// execute sequence
			Sequence.execSequence(seqCanSavePerson);
			// check action required at this time
			if(seqCanSavePerson.getSaveAction() == SeqCanSave.SaveAction.Save) { }
			// skip this update
			else if(seqCanSavePerson.getSaveAction() == SeqCanSave.SaveAction.Skip) return true; 
			// cancel this update
			else return false; 
		}
		// save the person to the database
		IRunnableWithProgress savePerson = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				try {
					// saveSucceeded takes the view's own result, and the commit runs whether that
					// result is true or false. Only an SQLException rolls back and forces the flag
					// to false.
					saveSucceeded = getView().save(monitor);
					Session.connection().commit();
				} catch(SQLException ex) {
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
