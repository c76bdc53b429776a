package eelk.koguja.app.view;

import eelk.koguja.lib.util.Resources;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Row of the add, modify, delete and clear buttons of a list administration view.
 * The view listens to the buttons itself.
 */
public class VAddModDel extends View {

	private Button btnAdd;
	private Button btnModify;
	private Button btnDelete;
	private Button btnClear;

	public VAddModDel(Composite parent) {
		super(parent);
	}

	public VAddModDel(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected void initControls() {
		setLayout(new GridLayout(4, true));
		btnAdd = new Button(this, SWT.PUSH);
		btnAdd.setText(Resources.getGenString("Add"));
		btnAdd.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		btnModify = new Button(this, SWT.PUSH);
		btnModify.setText(Resources.getGenString("Modify"));
		btnModify.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		btnDelete = new Button(this, SWT.PUSH);
		btnDelete.setText(Resources.getGenString("Delete"));
		btnDelete.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		btnClear = new Button(this, SWT.PUSH);
		btnClear.setText(Resources.getGenString("Clear"));
		btnClear.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	public Button getBtnAdd() {
		return btnAdd;
	}

	public Button getBtnModify() {
		return btnModify;
	}

	public Button getBtnDelete() {
		return btnDelete;
	}

	public Button getBtnClear() {
		return btnClear;
	}
}
