/*
 * Small form for adding a group: a read-only combo of group types allowed for the session's
 * congregation, and a name field. load fetches the types and refresh hands them to the combo
 * viewer. Choosing a type copies its name into the name field as an editable default. getGroup
 * builds a new DomGroup from the current selection, and isMandatoryFilled tells whether both
 * inputs are filled.
 */
package eelk.koguja.app.view;

import eelk.koguja.app.util.util.GuiUtil;
import eelk.koguja.app.viewer.DomComboViewer;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.dao.MGroupName;
import eelk.koguja.lib.model.DomGroup;
import eelk.koguja.lib.model.DomGroupName;
import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.Util;

import java.sql.SQLException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class VGroupAdd extends View implements SelectionListener {

	/*
	 * Attributes
	 */
	
	private Combo cmbGroupType;
	private Text txtGroupName;
	private DomComboViewer<DomGroupName> vwrGroupType;
	/**
	 * Null until load runs; refresh passes it to the combo viewer.
	 */
	private List<DomGroupName> groupTypes;

	/*
	 * Constructors
	 */
	
	public VGroupAdd(Composite parent)
	{
		super(parent);
	}
		
	public VGroupAdd(Composite parent, int style)
	{
		super(parent, style);
	}

	/*
	 * Controls init methods
	 */
	
	@Override
	protected void initControls() {
		setLayout(new GridLayout(2, false));
		
		// GroupTypes
		Label lblGroupType = new Label(this, SWT.NONE);
		lblGroupType.setText(Resources.getString("VGroupAdd.lblGroupType"));
		cmbGroupType = new Combo(this, SWT.BORDER | SWT.READ_ONLY);
		cmbGroupType.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The view is its own listener, so widgetSelected checks the event source.
		cmbGroupType.addSelectionListener(this);
		
		vwrGroupType = new DomComboViewer<DomGroupName>(cmbGroupType);

		// GroupNames
		Label lblGroupName = new Label(this, SWT.NONE);
		lblGroupName.setText(Resources.getString("VGroupAdd.lblGroupName"));
		
		txtGroupName = new Text(this, SWT.BORDER);
		txtGroupName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		GuiUtil.displayAsMandatory(lblGroupType);
		GuiUtil.displayAsMandatory(lblGroupName);
	}

	/*
	 * MINOR UTILITIES
	 */
	
	public DomGroup getGroup() {
		DomGroup newGroup = new DomGroup();
		newGroup.setNameId(vwrGroupType.getSelectedObjectID());
		newGroup.setName(txtGroupName.getText());
		// The congregation is read from the session when getGroup is called, not when the form was
		// built.
		newGroup.setCongregationId(Session.current().getCongregation().getId());
		
		return newGroup;
	}

	public void load(IProgressMonitor progressMonitor) throws SQLException {
		groupTypes = MGroupName.getCongUsableGroupNames(Session.current().getCongregation().getId());
	}

	public void refresh() {
		vwrGroupType.setSource(groupTypes);
	}

	public Combo getCmbGroupType() {
		return cmbGroupType;
	}

	public Text getTxtGroupName() {
		return txtGroupName;
	}

	public boolean isMandatoryFilled() {
		// A selected-type ID of -1 or lower counts as no type chosen, and the name must also pass
		// the Util.c check as non-null.
		return vwrGroupType.getSelectedObjectID() > -1 && Util.c(txtGroupName.getText()) != null;
	}

	/*
	 * Listener methods
	 */

	public void widgetDefaultSelected(SelectionEvent e) {
		/* Unused */
	}

	/**
	 * Only selections in the type combo update the name.
	 */
	public void widgetSelected(SelectionEvent e) {
		if (cmbGroupType == e.getSource())
			updateGroupNameText();
	}

	/*
	 * MINOR UTILITIES
	 */
	
	private void updateGroupNameText() {
		// Picking a type replaces anything already typed in the name field; with no selection the
		// text is left alone.
		if (vwrGroupType.getSelectedObject() != null)
			txtGroupName.setText(vwrGroupType.getSelectedObject().getName());
	}
				
	
}
