package eelk.koguja.app.dlg;

import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.Util;

import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for a note on the changes when an edited record is saved. The note is
 * stored with the record's earlier version in its change history.
 */
public class DlgComment extends OKCancelDialog {

	private static final int MIN_WIDTH = 400;
	private static final int MIN_HEIGHT = 220;

	/** The note entered; null if none. */
	private String commentText;

	private Text txtComment;

	public DlgComment(IShellProvider parent) {
		super(parent);
	}

	/**
	 * @return the note entered by the user, or null if it was left empty
	 */
	public String getCommentText() {
		return commentText;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(Resources.getString("DlgComment"));
		shell.setMinimumSize(MIN_WIDTH, MIN_HEIGHT);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite panel = (Composite) super.createDialogArea(parent);

		Label lblComment = new Label(panel, SWT.WRAP);
		lblComment.setText(Resources.getString("DlgComment.lblComment"));
		lblComment.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		txtComment = new Text(panel, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		txtComment.setLayoutData(new GridData(GridData.FILL_BOTH));
		txtComment.setFocus();
		return panel;
	}

	@Override
	protected void okPressed() {
		commentText = Util.c(txtComment.getText());
		super.okPressed();
	}
}
