package eelk.koguja.app.dlg;

import eelk.koguja.lib.util.Resources;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Abstract resizable dialog with OK/Cancel buttons to be subclassed by dialogs.
 * Localized text is used for the buttons.
 */
public abstract class OKCancelDialog extends Dialog {

	/**
	 * @param parentShell the parent shell, or null
	 */
	public OKCancelDialog(Shell parentShell) {
		super(parentShell);
	}

	/**
	 * @param parentShell provides the parent shell when the dialog is created
	 */
	public OKCancelDialog(IShellProvider parentShell) {
		super(parentShell);
	}

	/**
	 * Creates the OK (default) and Cancel buttons with localized text.
	 *
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, Resources.getGenString("OK"), true);
		createButton(parent, IDialogConstants.CANCEL_ID, Resources.getGenString("Cancel"), false);
	}

	@Override
	protected boolean isResizable() {
		return true;
	}
}
