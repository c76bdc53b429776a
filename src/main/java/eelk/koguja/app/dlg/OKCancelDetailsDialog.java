package eelk.koguja.app.dlg;

import eelk.koguja.lib.util.Resources;

import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.widgets.Composite;

/**
 * Abstract dialog with Details, OK and Cancel buttons. What the Details button
 * (id {@link #DETAILS_ID}) does is up to the subclass, which gets the button
 * with getButton(DETAILS_ID).
 */
public abstract class OKCancelDetailsDialog extends OKCancelDialog {
	/** Id of the Details button. */
	public static final int DETAILS_ID = 13;

	/**
	 * @param parentShell provides the parent shell when the dialog is created
	 */
	public OKCancelDetailsDialog(IShellProvider parentShell) {
		super(parentShell);
	}

	/**
	 * Adds the Details button before the OK and Cancel buttons.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, DETAILS_ID, Resources.getGenString("Details"), false);
		super.createButtonsForButtonBar(parent);
	}
}
