/*
 * Builds a setup form for a members-by-age report and turns the user's choices into report
 * parameters and query constraints. initControls creates a title field, three scope radio buttons
 * (two of them paired with deanery and congregation combos) and a qualification checkbox. load
 * fetches the deanery list and the readable congregations, and refresh must run after it to hand
 * those lists to the combo viewers. Each input widget registers this object as a dispose listener,
 * so widgetDisposed copies each value into a field as its widget goes away, and the getters read
 * those fields once the widgets are disposed, letting the report maps be built after the form has
 * closed.
 */
package eelk.koguja.app.view;

import eelk.koguja.app.viewer.DomComboViewer;
import eelk.koguja.lib.dao.MCongregation;
import eelk.koguja.lib.dao.MDeanery;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomDeanery;
import eelk.koguja.lib.util.IDbUtil;
import eelk.koguja.lib.util.Resources;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class VMembersByAgeReportSetup extends View implements
		DisposeListener, ILoad {

	/**
	 * Cached title, written by widgetDisposed and read by getReportTitle only after txtTitle is
	 * disposed.
	 */
	private String reportTitle;
	/**
	 * Scope code: 1 for btnComplete, 2 for btnDeanery, 3 for btnCongregation; it stays 0 if no
	 * selected radio button was disposed.
	 */
	private int scope = 0;
	/**
	 * -1 means no deanery; getReportConstraints turns it into a null value under its key.
	 */
	private int deaneryID = -1;
	private int congregationID = -1;
	private boolean fullyQualified;

	private Text txtTitle;
	private Button btnComplete;
	private Button btnDeanery;
	private Button btnCongregation;
	private Combo cmbDeanery;
	private DomComboViewer<DomDeanery> vwrDeanery;
	private Combo cmbCongregation;
	private DomComboViewer<DomCongregation> vwrCongregation;
	private Button btnFullyQualifiedMembers;

	/**
	 * Filled by load and pushed into the viewers by refresh; null until load has run.
	 */
	private List<DomDeanery> deaneryList;
	private List<DomCongregation> congregationList;

	public VMembersByAgeReportSetup(Composite parent) {
		super(parent);
	}

	public VMembersByAgeReportSetup(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected void initControls() {
		GridLayout layout = new GridLayout(1, false);
		setLayout(layout);

		// Report title
		Composite cmpTitle = new Group(this, SWT.NONE);
		cmpTitle.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cmpTitle.setLayout(new GridLayout(2, false));
		Label lblTitle = new Label(cmpTitle, SWT.NONE);
		lblTitle.setText(Resources.getString("VMembersByAgeReportSetup.lblTitle"));
		lblTitle.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		txtTitle = new Text(cmpTitle, SWT.BORDER);
		txtTitle.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtTitle.addDisposeListener(this);

		// Business unit
		Group grpBusinessUnit = new Group(this, SWT.NONE);
		grpBusinessUnit.setText(Resources.getString(
				"VMembersByAgeReportSetup.grpBusinessUnit"));
		grpBusinessUnit.setLayoutData(new GridData(GridData.FILL_BOTH));
		grpBusinessUnit.setLayout(new GridLayout(2, false));
		btnComplete = new Button(grpBusinessUnit, SWT.RADIO);
		btnComplete.addDisposeListener(this);
		btnComplete.setText(Resources.getString(
				"VMembersByAgeReportSetup.btnComplete"));
		// Spanning both columns puts the complete radio on its own row, while each other radio
		// shares a row with its combo.
		GridData gData = new GridData();
		gData.horizontalSpan = 2;
		btnComplete.setLayoutData(gData);
		btnDeanery = new Button(grpBusinessUnit, SWT.RADIO);
		btnDeanery.addDisposeListener(this);
		btnDeanery.setText(Resources.getString(
				"VMembersByAgeReportSetup.btnDeanery"));
		cmbDeanery = new Combo(grpBusinessUnit, SWT.BORDER);
		cmbDeanery.addDisposeListener(this);
		cmbDeanery.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		vwrDeanery = new DomComboViewer<DomDeanery>(cmbDeanery);
		btnCongregation = new Button(grpBusinessUnit, SWT.RADIO);
		btnCongregation.addDisposeListener(this);
		btnCongregation.setText(Resources.getString(
				"VMembersByAgeReportSetup.btnCongregation"));
		cmbCongregation = new Combo(grpBusinessUnit, SWT.BORDER);
		cmbCongregation.addDisposeListener(this);
		cmbCongregation.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		vwrCongregation = new DomComboViewer<DomCongregation>(cmbCongregation);

		// fully qualified members or not
		Composite cmpFullyQualified = new Group(this, SWT.NONE);
		cmpFullyQualified.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cmpFullyQualified.setLayout(new GridLayout(1, false));
		btnFullyQualifiedMembers = new Button(cmpFullyQualified, SWT.CHECK);
		btnFullyQualifiedMembers.addDisposeListener(this);
		btnFullyQualifiedMembers.setText(Resources.getString(
				"VMembersByAgeReportSetup.btnFullyQualifiedMembers"));

		// Defaults
		btnComplete.setSelection(true);
		// The view is registered as well, but its own dispose event matches none of the branches
		// in widgetDisposed.
		addDisposeListener(this);
	}

	@Override
	public void widgetDisposed(DisposeEvent e) {
		// The source is a single widget, so each event stores at most one value. A radio button is
		// recorded only if it is selected, so after all three are disposed, scope holds the code
		// of the one that was checked.
		Object s = e.getSource();
		if (txtTitle == s)
			reportTitle = txtTitle.getText();
		else if (btnComplete == s && btnComplete.getSelection())
			scope = 1;
		else if (btnDeanery == s && btnDeanery.getSelection())
			scope = 2;
		else if (btnCongregation == s && btnCongregation.getSelection())
			scope = 3;
		else if (cmbDeanery == s)
			deaneryID = vwrDeanery.getSelectedObjectID();
		else if (cmbCongregation == s)
			congregationID = vwrCongregation.getSelectedObjectID();
		else if (btnFullyQualifiedMembers == s)
			fullyQualified = btnFullyQualifiedMembers.getSelection();
	}

	public String getReportTitle() {
		// Reads the live text while the field exists and the cached copy after disposal.
		return txtTitle.isDisposed() ? reportTitle : txtTitle.getText();
	}

	public void setReportTitle(String title) {
		txtTitle.setText(title);
	}

	public int getScope() {
		// Live selection wins, and disposed buttons are skipped; when all three are gone, the
		// cached scope is returned.
		if (!btnComplete.isDisposed() && btnComplete.getSelection())
			return 1;
		if (!btnDeanery.isDisposed() && btnDeanery.getSelection())
			return 2;
		if (!btnCongregation.isDisposed() && btnCongregation.getSelection())
			return 3;
		return scope;
	}

	public int getCongregationID() {
		// Returns -1 whenever the scope is not 3, so a congregation left selected under another
		// scope is ignored.
		if (getScope() == 3)
			return cmbCongregation.isDisposed() ? congregationID : vwrCongregation
					.getSelectedObjectID();
		else
			return -1;
	}
	public int getDeaneryID() {
		if (getScope() == 2)
			return cmbDeanery.isDisposed() ? deaneryID : vwrDeanery
					.getSelectedObjectID();
		else
			return -1;
	}

	public boolean isFullyQuelified() {
		return btnFullyQualifiedMembers.isDisposed() ? fullyQualified : btnFullyQualifiedMembers.getSelection();
	}

	@Override
	public Integer getObjectID() {
		return null;
	}

	@Override
	public void setObjectID(Integer i) {
	}

	@Override
	public void load(IProgressMonitor p) throws SQLException {
		// Two units of work, one for each list fetched.
		p.beginTask(Resources.getMsgString("Load.Loading"), 2); //$NON-NLS-1$
		p.subTask(Resources.getMsgString("LoadingGroupMembership")); //$NON-NLS-1$
		deaneryList = MDeanery.listDeaneries();
		p.worked(1);
		p.subTask(Resources.getMsgString("LoadingRoles")); //$NON-NLS-1$
		// Only congregations the current user may read are offered in the combo.
		congregationList = MCongregation.listMyCongregations(IDbUtil.Permission.Read);
		p.worked(1);
	}

	@Override
	public void refresh() {
		// Depends on load having run first; otherwise both sources are null.
		vwrDeanery.setSource(deaneryList);
		vwrCongregation.setSource(congregationList);
	}

	public Map<String, Object> getReportParameters() {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("TITLE", getReportTitle());
		return m;
	}

	public Map<String, Object> getReportConstraints() {
		// For scope 2 only deanery_id is added, and for scope 3 only congregation_id. An ID of -1
		// is stored as a null value, so the key is present either way, and scope 1 or 0 adds no
		// unit key. is_fully_qualified is added only when true, never as false. Example: scope 3,
		// congregation 12 and the box checked give {congregation_id=12, is_fully_qualified=true}.
		Map<String, Object> m = new HashMap<String, Object>();
		int i = -1;
		switch (getScope()) {
		case 2:
			i = getDeaneryID();
			m.put("deanery_id", i == -1 ? null : i);
			break;
		case 3:
			i = getCongregationID();
			m.put("congregation_id", i == -1 ? null : i);
			break;
		}
		if (isFullyQuelified())
			m.put("is_fully_qualified", true);
		return m;
	}
}
