/*
 * Builds a row of four equal-width push buttons (add, modify, delete, clear) with labels from the
 * general resource strings, and hands them out through getters; no listener is attached here, so
 * the owning view must add its own to react.
 */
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

	public VAddModDel(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected void initControls() {
		// Four equal columns, one per button, so the buttons split the row evenly; a fifth button
		// would need a larger column count to stay on one row.
		setLayout(new GridLayout(4, true));
		btnAdd = createButton("Add");
		btnModify = createButton("Modify");
		btnDelete = createButton("Delete");
		btnClear = createButton("Clear");
	}

	private Button createButton(String key) {
		Button button = new Button(this, SWT.PUSH);
		button.setText(Resources.getGenString(key));
		button.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return button;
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
