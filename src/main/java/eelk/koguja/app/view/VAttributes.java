package eelk.koguja.app.view;

import eelk.koguja.app.gui.TableEx;
import eelk.koguja.app.util.util.GuiUtil;
import eelk.koguja.app.viewer.DomTableViewer;
import eelk.koguja.lib.model.BusinessObject;
import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.Util;

import java.util.List;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

/**
 * Base of the simple list administration views: a one-column table of the objects, a panel with
 * the name of the selected object (a text field or a combo box) and the add, modify and delete
 * buttons. Subclasses add their own fields to {@link #getAttrPanel()} in
 * {@link #initControlsHere()}, listen to the buttons and load/save the objects.
 * @param <D> the type of the administered objects
 */
public class VAttributes<D extends BusinessObject> extends View
		implements ISelectionChangedListener, ModifyListener, SelectionListener {

	/** Kind of the name control. */
	public enum NameMode {
		/** the name is typed into a text field */
		TextBox,
		/** the name is selected from a combo box */
		ComboBox
	}

	private NameMode nameMode;

	private Label lblTitle;
	private TableColumn colName;
	private DomTableViewer<D> vwrAttributes;
	private Composite cmpAttributes;
	private Label lblName;
	private Control ctlName;
	private Composite cmpButtons;
	private Button btnAdd;
	private Button btnModify;
	private Button btnDelete;

	public VAttributes(Composite parent) {
		this(parent, SWT.NONE);
	}

	public VAttributes(Composite parent, int style) {
		this(parent, style, NameMode.TextBox);
	}

	public VAttributes(Composite parent, NameMode nameMode) {
		this(parent, SWT.NONE, nameMode);
	}

	public VAttributes(Composite parent, int style, NameMode nameMode) {
		super(parent, style);
		this.nameMode = nameMode;
		initControlsHere();
		checkButtons();
	}

	/**
	 * The controls depend on the name mode, which is not known yet when the View constructor calls
	 * this; they are created in {@link #initControlsHere()}.
	 */
	@Override
	protected void initControls() {
	}

	/**
	 * Creates the controls. Subclasses that override it call this first and then add their own
	 * controls to {@link #getAttrPanel()}.
	 */
	protected void initControlsHere() {
		setLayout(new GridLayout(1, false));

		lblTitle = new Label(this, SWT.NONE);
		GridData gdTitle = new GridData(GridData.FILL_HORIZONTAL);
		gdTitle.exclude = true;
		lblTitle.setLayoutData(gdTitle);
		lblTitle.setVisible(false);

		TableEx tblAttributes = new TableEx(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
		tblAttributes.setHeaderVisible(true);
		tblAttributes.setLinesVisible(true);
		tblAttributes.setLayoutData(new GridData(GridData.FILL_BOTH));
		colName = new TableColumn(tblAttributes.getTable(), SWT.LEFT);
		vwrAttributes = new DomTableViewer<D>(tblAttributes.getTable());
		vwrAttributes.getViewer().addSelectionChangedListener(this);

		cmpAttributes = new Composite(this, SWT.NONE);
		cmpAttributes.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cmpAttributes.setLayout(new FormLayout());
		lblName = new Label(cmpAttributes, SWT.NONE);
		GuiUtil.displayAsMandatory(lblName);
		if (nameMode == NameMode.ComboBox) {
			ctlName = new Combo(cmpAttributes, SWT.BORDER | SWT.READ_ONLY);
		} else {
			Text txtName = new Text(cmpAttributes, SWT.BORDER);
			txtName.addModifyListener(this);
			ctlName = txtName;
		}
		FormData formData = new FormData();
		formData.left = new FormAttachment(0, 5);
		formData.top = new FormAttachment(ctlName, 0, SWT.CENTER);
		lblName.setLayoutData(formData);
		formData = new FormData();
		formData.top = new FormAttachment(0, 5);
		formData.left = new FormAttachment(lblName, 10);
		formData.right = new FormAttachment(100, -5);
		ctlName.setLayoutData(formData);

		cmpButtons = new Composite(this, SWT.NONE);
		cmpButtons.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cmpButtons.setLayout(new GridLayout(3, true));
		btnAdd = new Button(cmpButtons, SWT.NONE);
		btnAdd.setText(Resources.getGenString("Add"));
		btnAdd.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		btnModify = new Button(cmpButtons, SWT.NONE);
		btnModify.setText(Resources.getGenString("Modify"));
		btnModify.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		btnDelete = new Button(cmpButtons, SWT.NONE);
		btnDelete.setText(Resources.getGenString("Delete"));
		btnDelete.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	/**
	 * Shows a title above the table.
	 */
	public void setTitle(String title) {
		lblTitle.setText(Util.d(title));
		((GridData) lblTitle.getLayoutData()).exclude = false;
		lblTitle.setVisible(true);
		layout(true);
	}

	public void setTableHeaderText(String text) {
		colName.setText(Util.d(text));
	}

	public void setNameLabelText(String text) {
		lblName.setText(Util.d(text));
		cmpAttributes.layout(true);
	}

	/**
	 * @return the name of the selected or the new object as shown in the name control
	 */
	public String getAttributeText() {
		if (ctlName instanceof Combo) {
			return ((Combo) ctlName).getText();
		}
		return ((Text) ctlName).getText();
	}

	public void setAttributeText(String text) {
		((Text) ctlName).setText(Util.d(text));
	}

	public void setSource(List<D> source) {
		vwrAttributes.setSource(source);
	}

	public D getSelectedObject() {
		return vwrAttributes.getSelectedObject();
	}

	public DomTableViewer<D> getVwrAttributes() {
		return vwrAttributes;
	}

	/**
	 * @return the panel of the name label and control, where subclasses add their fields
	 */
	public Composite getAttrPanel() {
		return cmpAttributes;
	}

	public Label getNameLabel() {
		return lblName;
	}

	/**
	 * @return the name control: a Text, or a Combo in {@link NameMode#ComboBox}
	 */
	public Control getNameControl() {
		return ctlName;
	}

	public Composite getButtonsPanel() {
		return cmpButtons;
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

	/**
	 * @return true when the entered data is enough to add an object
	 */
	public boolean isAddEnabled() {
		return Util.c(getAttributeText()) != null;
	}

	/**
	 * @return true when an object is selected and the entered data is enough to save it
	 */
	public boolean isModEnabled() {
		return isDelEnabled() && Util.c(getAttributeText()) != null;
	}

	/**
	 * @return true when an object is selected
	 */
	public boolean isDelEnabled() {
		return getSelectedObject() != null;
	}

	/**
	 * Enables the buttons that can be used with the current selection and data.
	 */
	public void checkButtons() {
		btnAdd.setEnabled(isAddEnabled());
		btnModify.setEnabled(isModEnabled());
		btnDelete.setEnabled(isDelEnabled());
	}

	/**
	 * Shows the name of the selected object.
	 */
	@Override
	public void selectionChanged(SelectionChangedEvent e) {
		if (e.getSelection().isEmpty()) {
			setAttributeText("");
		} else {
			setAttributeText(getSelectedObject().toString());
		}
		checkButtons();
	}

	@Override
	public void modifyText(ModifyEvent e) {
		checkButtons();
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		checkButtons();
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		widgetSelected(e);
	}
}
