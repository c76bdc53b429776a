package eelk.koguja.app.dlg;

import eelk.koguja.lib.util.Resources;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Base of the dialogs that edit a record (person, baptism, confirmation,
 * wedding, funeral, donation). The OK button saves the record; subclasses add
 * their own buttons (e.g. Report) and keep the dialog size and location in the
 * preferences through {@link #savePreferences()}, which is called whenever the
 * dialog closes.
 */
public abstract class DlgEdit extends OKCancelDialog {

	public DlgEdit(Shell parentShell) {
		super(parentShell);
	}

	public DlgEdit(IShellProvider parent) {
		super(parent);
	}

	/**
	 * Creates the Save and Cancel buttons.
	 *
	 * @see eelk.koguja.app.dlg.OKCancelDialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, Resources.getGenString("Save"), false);
		createButton(parent, IDialogConstants.CANCEL_ID, Resources.getGenString("Cancel"), false);
	}

	/**
	 * Stores the dialog's settings in the preferences before it closes.
	 * Subclasses add their own settings after calling this method.
	 */
	protected void savePreferences() {
	}

	/**
	 * Saves the preferences and closes the dialog.
	 *
	 * @see org.eclipse.jface.dialogs.Dialog#close()
	 */
	@Override
	public boolean close() {
		if (getShell() != null && !getShell().isDisposed()) {
			savePreferences();
		}
		return super.close();
	}
}
