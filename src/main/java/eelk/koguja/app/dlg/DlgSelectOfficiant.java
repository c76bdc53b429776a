/*
 * Shows a VSelectOfficiant view in a resizable OK/Cancel dialog titled from the resource key
 * "DlgSelectOfficiant". The view is built in createDialogArea, so getSelectOfficiantsView returns
 * null until the dialog's contents have been created.
 */
package eelk.koguja.app.dlg;

import eelk.koguja.app.view.VSelectOfficiant;
import eelk.koguja.lib.util.Resources;

import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Talitaja valimine koguduse kasutajate või kõigi isikute hulgast (SeqSelectOfficiant).
 */
public class DlgSelectOfficiant extends OKCancelDialog {

	private VSelectOfficiant vwSelectOfficiants;

	public DlgSelectOfficiant(IShellProvider parent) {
		super(parent);
	}

	public VSelectOfficiant getSelectOfficiantsView() {
		return vwSelectOfficiants;
	}

	@Override
	public Control createContents(Composite parent) {
		Control panel = super.createContents(parent);
		getShell().setText(Resources.getString("DlgSelectOfficiant"));
		return panel;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite panel = (Composite) super.createDialogArea(parent);
		// The view fills the dialog area and grows with it when the dialog is resized.
		vwSelectOfficiants = new VSelectOfficiant(panel);
		vwSelectOfficiants.setLayoutData(new GridData(GridData.FILL_BOTH));
		return panel;
	}
}
