package eelk.koguja.app.dlg;

import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.widgets.Shell;

/**
 * Base of the dialogs that edit a record (person, baptism, confirmation,
 * wedding, funeral, donation). Subclasses keep the dialog size and location
 * in the preferences through {@link #savePreferences()}, which is called
 * whenever the dialog closes.
 */
public abstract class DlgEdit extends OKCancelDialog {

	public DlgEdit(Shell parentShell) {
		super(parentShell);
	}

	public DlgEdit(IShellProvider parent) {
		super(parent);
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
