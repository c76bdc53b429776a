/*
 * Builds a setup form for a members-by-year report: a title, ten year combos and a scope choice of
 * the whole set, one deanery or one congregation. initControls lays out the widgets and fills each
 * year combo with the last twenty years. load fetches deaneries and readable congregations, and
 * refresh must follow it to feed them to the viewers. Every input widget has this object as its
 * dispose listener, so widgetDisposed caches each value into a field and the getters switch to
 * those fields once the widgets are gone. getReportParameters and getReportConstraints then
 * assemble maps from whichever source is current.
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
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.ComboViewer;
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

public class VMembersByYearReportSetup extends View implements
		DisposeListener, ILoad {

	/**
	 * Cached title; read by getReportTitle only after txtTitle is disposed.
	 */
	private String reportTitle;
	/**
	 * year1 to year10 hold each year combo's selection at disposal and stay null when nothing was
	 * selected.
	 */
	private Integer year1;
	private Integer year2;
	private Integer year3;
	private Integer year4;
	private Integer year5;
	private Integer year6;
	private Integer year7;
	private Integer year8;
	private Integer year9;
	private Integer year10;
	/**
	 * Scope code: 1 for btnComplete, 2 for btnDeanery, 3 for btnCongregation; it stays 0 if no
	 * selected radio button was disposed.
	 */
	private int scope = 0;
	/**
	 * -1 means no unit chosen, and getReportConstraints stores it as a null value.
	 */
	private int deaneryID = -1;
	private int congregationID = -1;

	private Text txtTitle;
	private Button btnComplete;
	private Button btnDeanery;
	private Button btnCongregation;
	private Combo cmbDeanery;
	private DomComboViewer<DomDeanery> vwrDeanery;
	private Combo cmbCongregation;
	private DomComboViewer<DomCongregation> vwrCongregation;
	private Combo cmbYear1;
	private Combo cmbYear2;
	private Combo cmbYear3;
	private Combo cmbYear4;
	private Combo cmbYear5;
	private Combo cmbYear6;
	private Combo cmbYear7;
	private Combo cmbYear8;
	private Combo cmbYear9;
	private Combo cmbYear10;
	private ComboViewer vwrYear1;
	private ComboViewer vwrYear2;
	private ComboViewer vwrYear3;
	private ComboViewer vwrYear4;
	private ComboViewer vwrYear5;
	private ComboViewer vwrYear6;
	private ComboViewer vwrYear7;
	private ComboViewer vwrYear8;
	private ComboViewer vwrYear9;
	private ComboViewer vwrYear10;

	/**
	 * Filled by load and handed to the viewers by refresh; null until load has run.
	 */
	private List<DomDeanery> deaneryList;
	private List<DomCongregation> congregationList;

	public VMembersByYearReportSetup(Composite parent) {
		super(parent);
	}

	public VMembersByYearReportSetup(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected void initControls() {
		GridLayout layout = new GridLayout(1, false);
		setLayout(layout);
		GridData gData = null;

		// Report title
		Composite cmpTitle = new Group(this, SWT.NONE);
		cmpTitle.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cmpTitle.setLayout(new GridLayout(2, false));
		Label lblTitle = new Label(cmpTitle, SWT.NONE);
		lblTitle.setText(Resources.getString("VMembersByYearReportSetup.lblTitle"));
		lblTitle.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		txtTitle = new Text(cmpTitle, SWT.BORDER);
		txtTitle.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtTitle.addDisposeListener(this);

		// Year
		Group grpYears = new Group(this, SWT.NONE);
		grpYears.setText(Resources.getString("VMembersByYearReportSetup.grpYears"));
		grpYears.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Five columns put the ten year combos on two rows of five.
		grpYears.setLayout(new GridLayout(5, false));
		cmbYear1 = new Combo(grpYears, SWT.BORDER);
		cmbYear1.addDisposeListener(this);
		cmbYear1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		vwrYear1 = new ComboViewer(cmbYear1);
		cmbYear2 = new Combo(grpYears, SWT.BORDER);
		cmbYear2.addDisposeListener(this);
		cmbYear2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		vwrYear2 = new ComboViewer(cmbYear2);
		cmbYear3 = new Combo(grpYears, SWT.BORDER);
		cmbYear3.addDisposeListener(this);
		cmbYear3.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		vwrYear3 = new ComboViewer(cmbYear3);
		cmbYear4 = new Combo(grpYears, SWT.BORDER);
		cmbYear4.addDisposeListener(this);
		cmbYear4.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		vwrYear4 = new ComboViewer(cmbYear4);
		cmbYear5 = new Combo(grpYears, SWT.BORDER);
		cmbYear5.addDisposeListener(this);
		cmbYear5.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		vwrYear5 = new ComboViewer(cmbYear5);
		cmbYear6 = new Combo(grpYears, SWT.BORDER);
		cmbYear6.addDisposeListener(this);
		cmbYear6.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		vwrYear6 = new ComboViewer(cmbYear6);
		cmbYear7 = new Combo(grpYears, SWT.BORDER);
		cmbYear7.addDisposeListener(this);
		cmbYear7.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		vwrYear7 = new ComboViewer(cmbYear7);
		cmbYear8 = new Combo(grpYears, SWT.BORDER);
		cmbYear8.addDisposeListener(this);
		cmbYear8.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		vwrYear8 = new ComboViewer(cmbYear8);
		cmbYear9 = new Combo(grpYears, SWT.BORDER);
		cmbYear9.addDisposeListener(this);
		cmbYear9.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		vwrYear9 = new ComboViewer(cmbYear9);
		cmbYear10 = new Combo(grpYears, SWT.BORDER);
		cmbYear10.addDisposeListener(this);
		cmbYear10.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		vwrYear10 = new ComboViewer(cmbYear10);

		// Business unit
		Group grpBusinessUnit = new Group(this, SWT.NONE);
		grpBusinessUnit.setText(Resources.getString(
				"VMembersByYearReportSetup.grpBusinessUnit"));
		grpBusinessUnit.setLayoutData(new GridData(GridData.FILL_BOTH));
		grpBusinessUnit.setLayout(new GridLayout(2, false));
		btnComplete = new Button(grpBusinessUnit, SWT.RADIO);
		btnComplete.addDisposeListener(this);
		btnComplete.setText(Resources.getString(
				"VMembersByYearReportSetup.btnComplete"));
		// Spanning both columns puts the complete radio on its own row, while each other radio
		// shares a row with its combo.
		gData = new GridData();
		gData.horizontalSpan = 2;
		btnComplete.setLayoutData(gData);
		btnDeanery = new Button(grpBusinessUnit, SWT.RADIO);
		btnDeanery.addDisposeListener(this);
		btnDeanery.setText(Resources.getString(
				"VMembersByYearReportSetup.btnDeanery"));
		cmbDeanery = new Combo(grpBusinessUnit, SWT.BORDER);
		cmbDeanery.addDisposeListener(this);
		cmbDeanery.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		vwrDeanery = new DomComboViewer<DomDeanery>(cmbDeanery);
		btnCongregation = new Button(grpBusinessUnit, SWT.RADIO);
		btnCongregation.addDisposeListener(this);
		btnCongregation.setText(Resources.getString(
				"VMembersByYearReportSetup.btnCongregation"));
		cmbCongregation = new Combo(grpBusinessUnit, SWT.BORDER);
		cmbCongregation.addDisposeListener(this);
		cmbCongregation.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		vwrCongregation = new DomComboViewer<DomCongregation>(cmbCongregation);

		// Defaults
		btnComplete.setSelection(true);
		// The view's own dispose event also arrives here but matches no branch.
		addDisposeListener(this);

		// Years
		vwrYear1.add(getYears());
		vwrYear2.add(getYears());
		vwrYear3.add(getYears());
		vwrYear4.add(getYears());
		vwrYear5.add(getYears());
		vwrYear6.add(getYears());
		vwrYear7.add(getYears());
		vwrYear8.add(getYears());
		vwrYear9.add(getYears());
		vwrYear10.add(getYears());
	}

	@Override
	public void widgetDisposed(DisposeEvent e) {
		// The event source is one widget, so at most one branch runs. A radio button is cached
		// only if selected, so scope ends up as the code of the radio that was checked.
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
		// These checks are plain ifs after the else-if chain, but because the source is one
		// widget, none of them can match when an earlier branch did.
		if (cmbYear1 == s)
			year1 = (Integer) vwrYear1.getElementAt(cmbYear1
					.getSelectionIndex());
		if (cmbYear2 == s)
			year2 = (Integer) vwrYear2.getElementAt(cmbYear2
					.getSelectionIndex());
		if (cmbYear3 == s)
			year3 = (Integer) vwrYear3.getElementAt(cmbYear3
					.getSelectionIndex());
		if (cmbYear4 == s)
			year4 = (Integer) vwrYear4.getElementAt(cmbYear4
					.getSelectionIndex());
		if (cmbYear5 == s)
			year5 = (Integer) vwrYear5.getElementAt(cmbYear5
					.getSelectionIndex());
		if (cmbYear6 == s)
			year6 = (Integer) vwrYear6.getElementAt(cmbYear6
					.getSelectionIndex());
		if (cmbYear7 == s)
			year7 = (Integer) vwrYear7.getElementAt(cmbYear7
					.getSelectionIndex());
		if (cmbYear8 == s)
			year8 = (Integer) vwrYear8.getElementAt(cmbYear8
					.getSelectionIndex());
		if (cmbYear9 == s)
			year9 = (Integer) vwrYear9.getElementAt(cmbYear9
					.getSelectionIndex());
		if (cmbYear10 == s)
			year10 = (Integer) vwrYear10.getElementAt(cmbYear10
					.getSelectionIndex());
	}

	public String getReportTitle() {
		return txtTitle.isDisposed() ? reportTitle : txtTitle.getText();
	}

	public void setReportTitle(String title) {
		txtTitle.setText(title);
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
		p.beginTask(Resources.getMsgString("Load.Loading"), 2); //$NON-NLS-1$
		p.subTask(Resources.getMsgString("LoadingGroupMembership")); //$NON-NLS-1$
		deaneryList = MDeanery.listDeaneries();
		p.worked(1);
		p.subTask(Resources.getMsgString("LoadingRoles")); //$NON-NLS-1$
		congregationList = MCongregation.listMyCongregations(IDbUtil.Permission.Read);
		p.worked(1);
	}

	@Override
	public void refresh() {
		vwrDeanery.setSource(deaneryList);
		vwrCongregation.setSource(congregationList);
	}

	public Integer getYear1() {
		// All ten year getters follow this pattern: the live selection while the combo exists, the
		// cached field after disposal, and null when no year is picked.
		return (Integer) (cmbYear1.isDisposed() ? year1 : vwrYear1
				.getElementAt(cmbYear1.getSelectionIndex()));
	}

	public Integer getYear2() {
		return (Integer) (cmbYear2.isDisposed() ? year2 : vwrYear2
				.getElementAt(cmbYear2.getSelectionIndex()));
	}

	public Integer getYear3() {
		return (Integer) (cmbYear3.isDisposed() ? year3 : vwrYear3
				.getElementAt(cmbYear3.getSelectionIndex()));
	}

	public Integer getYear4() {
		return (Integer) (cmbYear4.isDisposed() ? year4 : vwrYear4
				.getElementAt(cmbYear4.getSelectionIndex()));
	}

	public Integer getYear5() {
		return (Integer) (cmbYear5.isDisposed() ? year5 : vwrYear5
				.getElementAt(cmbYear5.getSelectionIndex()));
	}

	public Integer getYear6() {
		return (Integer) (cmbYear6.isDisposed() ? year6 : vwrYear6
				.getElementAt(cmbYear6.getSelectionIndex()));
	}

	public Integer getYear7() {
		return (Integer) (cmbYear7.isDisposed() ? year7 : vwrYear7
				.getElementAt(cmbYear7.getSelectionIndex()));
	}

	public Integer getYear8() {
		return (Integer) (cmbYear8.isDisposed() ? year8 : vwrYear8
				.getElementAt(cmbYear8.getSelectionIndex()));
	}

	public Integer getYear9() {
		return (Integer) (cmbYear9.isDisposed() ? year9 : vwrYear9
				.getElementAt(cmbYear9.getSelectionIndex()));
	}

	public Integer getYear10() {
		return (Integer) (cmbYear10.isDisposed() ? year10 : vwrYear10
				.getElementAt(cmbYear10.getSelectionIndex()));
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
		// Returns -1 whenever the scope is not 2, so a deanery left selected under another scope
		// is ignored.
		if (getScope() == 2)
			return cmbDeanery.isDisposed() ? deaneryID : vwrDeanery
					.getSelectedObjectID();
		else
			return -1;
	}

	public Map<String, Object> getReportParameters() {
		// Only picked years are added, keyed by combo position rather than packed together.
		// Example: if only combos 1 and 3 have a year, the map holds TITLE, year1 and year3, with
		// no year2.
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("TITLE", getReportTitle());
		if (getYear1() != null)
			m.put("year1", getYear1());
		if (getYear2() != null)
			m.put("year2", getYear2());
		if (getYear3() != null)
			m.put("year3", getYear3());
		if (getYear4() != null)
			m.put("year4", getYear4());
		if (getYear5() != null)
			m.put("year5", getYear5());
		if (getYear6() != null)
			m.put("year6", getYear6());
		if (getYear7() != null)
			m.put("year7", getYear7());
		if (getYear8() != null)
			m.put("year8", getYear8());
		if (getYear9() != null)
			m.put("year9", getYear9());
		if (getYear10() != null)
			m.put("year10", getYear10());
		return m;
	}

	public Map<String, Object> getReportConstraints() {
		// For scope 2 only deanery_id is added, and for scope 3 only congregation_id. An ID of -1
		// becomes a null value under the key, and scope 1 or 0 adds no unit key. The same
		// positional year keys as in getReportParameters follow. Example: scope 2, deanery 5 and
		// year combo 2 set to Y give {deanery_id=5, year2=Y}.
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
		if (getYear1() != null)
			m.put("year1", getYear1());
		if (getYear2() != null)
			m.put("year2", getYear2());
		if (getYear3() != null)
			m.put("year3", getYear3());
		if (getYear4() != null)
			m.put("year4", getYear4());
		if (getYear5() != null)
			m.put("year5", getYear5());
		if (getYear6() != null)
			m.put("year6", getYear6());
		if (getYear7() != null)
			m.put("year7", getYear7());
		if (getYear8() != null)
			m.put("year8", getYear8());
		if (getYear9() != null)
			m.put("year9", getYear9());
		if (getYear10() != null)
			m.put("year10", getYear10());
		return m;
	}

	private Integer[] getYears() {
		// Returns twenty consecutive years ending at the current one in the default calendar. If
		// the current year is Y, result[0] is Y and result[19] is Y-19. The loop fills from the
		// high index down, but each slot depends only on its own index, so the fill order does not
		// change the array.
		int count = 20;
		int currentYear = Calendar.getInstance().get(Calendar.YEAR);
		Integer[] result = new Integer[count];
		for(int i = count - 1; i >= 0; i--)
			result[i] = currentYear - i;
		return result;
	}
}
