package eelk.koguja.app.dlg;

import eelk.koguja.lib.util.Resources;

import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Asked when an event (baptism, confirmation, wedding, funeral) is linked to
 * a person from the person card: either use the event record found for the
 * person's data and date, or create a new placeholder record (completed, in
 * an unknown congregation). Using the record found is offered only when one
 * was found ({@link #setCanUseFound(boolean)}).
 */
public class DlgSelectEvent extends OKCancelDialog {

	/**
	 * The user's choice.
	 */
	public enum SelectEventResult {
		/** Link the person to the record found. */
		USE_FOUND,
		/** Create a new placeholder record. */
		CREATE_NEW
	}

	/** True if a record was found. */
	private boolean canUseFound;

	private SelectEventResult eventResult = SelectEventResult.CREATE_NEW;

	private Button rdbUseFound;

	public DlgSelectEvent(IShellProvider parent) {
		super(parent);
	}

	/**
	 * @param canUseFound true if a record was found that the person can be linked to
	 */
	public void setCanUseFound(boolean canUseFound) {
		this.canUseFound = canUseFound;
	}

	public SelectEventResult getEventResult() {
		return eventResult;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(Resources.getString("DlgSelectEvent"));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite panel = (Composite) super.createDialogArea(parent);

		Label lblMessage = new Label(panel, SWT.WRAP);
		lblMessage.setText(Resources.getString(canUseFound ? "DlgSelectEvent.lblFound" : "DlgSelectEvent.lblNotFound"));
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 380;
		lblMessage.setLayoutData(gd);

		rdbUseFound = new Button(panel, SWT.RADIO);
		rdbUseFound.setText(Resources.getString("DlgSelectEvent.rdbUseFound"));
		rdbUseFound.setEnabled(canUseFound);
		rdbUseFound.setSelection(canUseFound);

		Button rdbCreateNew = new Button(panel, SWT.RADIO);
		rdbCreateNew.setText(Resources.getString("DlgSelectEvent.rdbCreateNew"));
		rdbCreateNew.setSelection(!canUseFound);

		return panel;
	}

	@Override
	protected void okPressed() {
		eventResult = rdbUseFound.getSelection() ? SelectEventResult.USE_FOUND : SelectEventResult.CREATE_NEW;
		super.okPressed();
	}
}
