/*
 * Collects the settings of a donation report from a form: a title, a date period, and a scope that
 * covers the whole borough, one deanery or one congregation. The getters read the widgets while
 * they are alive. When a widget is disposed, widgetDisposed copies its value into a field, and the
 * getters fall back to those fields once the widgets are gone. load fetches the deanery and
 * congregation lists, and refresh must follow it to place them in the combos. The getters
 * dereference the widgets, so initControls must have run before they are called;
 * getReportParameters and getReportConstraints turn the collected values into two maps.
 */
package eelk.koguja.app.view;

import eelk.koguja.app.viewer.DomComboViewer;
import eelk.koguja.lib.dao.MCongregation;
import eelk.koguja.lib.dao.MDeanery;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomDeanery;
import eelk.koguja.lib.util.IDbUtil;
import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.Util;

import java.sql.Date;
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

/**
 * Used to configure some properties of the donation report
 *
 */
public class VDonationReportSetup extends View implements DisposeListener, ILoad {

	/**
	 * These three fields are written only in widgetDisposed and are read only after the matching
	 * widget is disposed.
	 */
	private String reportTitle;
	private Date startDate;
	private Date endDate;

	public VDonationReportSetup(Composite parent) {
		super(parent);
	}

	public VDonationReportSetup(Composite parent, int style) {
		super(parent, style);
	}
	/**
	 * Scope for the report.
	 * <li>1= Whole borough,
	 * <li>2=Only deanery
	 * <li>3=only congregation
	 */
	private int scope=0;
	/**
	 * The id of selected deanery.
	 */
	private int deaneryID = -1;
	/**
	 * Id of the selected congregation
	 */
	private int congregationID = -1;

	private Text txtTitle;
	private Text txtStartDate;
	private Text txtEndDate;
	private Button btnComplete;
	private Button btnDeanery;
	private Button btnCongregation;

	private Combo cmbDeanery;
	private DomComboViewer<DomDeanery> vwrDeanery;
	private Combo cmbCongregation;
	private DomComboViewer<DomCongregation> vwrCongregation;

	/**
	 * Filled by load and handed to the combo viewers by refresh; null until load has run.
	 */
	private List<DomDeanery> deaneryList;
	private List<DomCongregation> congregationList;
	@Override
	protected void initControls() {
		// One column, so the title, period and scope groups stack vertically.
		GridLayout layout = new GridLayout(1,false);
		setLayout(layout);
		{
			Composite cmpTitle = new Group(this,SWT.NONE);
			cmpTitle.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			cmpTitle.setLayout(new GridLayout(2, false));
			Label lblTitle = new Label(cmpTitle,SWT.NONE);
			lblTitle.setText(Resources.getString("VDonationReportSetup.lblTitle"));
			lblTitle.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
			txtTitle = new Text(cmpTitle, SWT.BORDER);
			txtTitle.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			// Each input widget registers this view, so its value is captured into a field before
			// the widget disappears.
			txtTitle.addDisposeListener(this);
		}
		{
			Group grpPeriod = new Group(this,SWT.NONE);
			grpPeriod.setText(Resources.getString("VDonationReportSetup.grpPeriod"));
			grpPeriod.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			grpPeriod.setLayout(new GridLayout(3, false));
			txtStartDate = new Text(grpPeriod,SWT.BORDER);
			// The start date accepts at most 10 characters.
			txtStartDate.setTextLimit(10);
			txtStartDate.setLayoutData(new GridData(SWT.BEGINNING));
			txtStartDate.addDisposeListener(this);
			Label lblDash = new Label(grpPeriod, SWT.NONE);
			lblDash.setText("-");
			lblDash.setLayoutData(new GridData(SWT.BEGINNING));
			txtEndDate = new Text(grpPeriod,SWT.BORDER);
			txtEndDate.setLayoutData(new GridData(SWT.BEGINNING));
			txtEndDate.addDisposeListener(this);
		}

		// Business Unit Scope
		{
			Group grpBusinessUnit = new Group(this,SWT.NONE);
			grpBusinessUnit.setText(Resources.getString("VDonationReportSetup.grpBusinessUnit"));
			grpBusinessUnit.setLayoutData(new GridData(GridData.FILL_BOTH));
			grpBusinessUnit.setLayout(new GridLayout(2, false));

			// All borough
			btnComplete = new Button(grpBusinessUnit,SWT.RADIO);
			btnComplete.addDisposeListener(this);
			btnComplete.setText(Resources.getString("VDonationReportSetup.btnComplete"));
			GridData gData = new GridData();
			gData.horizontalSpan =2;
			btnComplete.setLayoutData(gData);

			// Deanery
			btnDeanery = new Button(grpBusinessUnit,SWT.RADIO);
			btnDeanery.addDisposeListener(this);
			btnDeanery.setText(Resources.getString("VDonationReportSetup.btnDeanery"));

			// Deanery Combo Box
			cmbDeanery = new Combo(grpBusinessUnit,SWT.BORDER);
			cmbDeanery.addDisposeListener(this);
			cmbDeanery.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			vwrDeanery = new DomComboViewer<DomDeanery>(cmbDeanery);

			//Congregation
			btnCongregation = new Button(grpBusinessUnit,SWT.RADIO);
			btnCongregation.addDisposeListener(this);
			btnCongregation.setText(Resources.getString("VDonationReportSetup.btnCongregation"));

			// Congregation Combo Box
			cmbCongregation = new Combo(grpBusinessUnit, SWT.BORDER);
			cmbCongregation.addDisposeListener(this);
			cmbCongregation.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			vwrCongregation = new DomComboViewer<DomCongregation>(cmbCongregation);
		}
		// Whole borough is the initial scope.
		btnComplete.setSelection(true);
		// The view itself is also registered, but its own dispose event matches none of the
		// sources tested in widgetDisposed.
		addDisposeListener(this);
	}

	@Override
	public void widgetDisposed(DisposeEvent e) {

		// Sources are compared by identity. A radio button changes scope only if it is still
		// selected when disposed, so the button selected at that moment decides the stored scope.
		Object s = e.getSource();
		if(txtTitle==s)
			reportTitle = txtTitle.getText();
		else if(btnComplete==s && btnComplete.getSelection())
			scope=1; 	/*whole borough*/
		else if (btnDeanery == s && btnDeanery.getSelection())
			scope=2; 	/*only deanery*/
		else if(btnCongregation==s && btnCongregation.getSelection())
			scope=3;
		else if(cmbDeanery ==s)
			deaneryID = vwrDeanery.getSelectedObjectID();
		else if(cmbCongregation==s)
			congregationID = vwrCongregation.getSelectedObjectID();
		else if(txtStartDate==s){
			try{
				// Text in the shared date format becomes a java.sql.Date through its milliseconds;
				// any failure, including empty text, stores null.
				startDate = new Date(Util.getDateFormat().parse(txtStartDate.getText()).getTime());
			}catch(Exception ex){
				startDate = null;
			}
		}else if(txtEndDate==s){
			try{
				endDate = new Date(Util.getDateFormat().parse(txtEndDate.getText()).getTime());
			}catch(Exception ex){
				endDate = null;
			}
		}
	}

	public String getReportTitle(){
		// Falls back to the value captured at disposal once the text widget is gone.
		return txtTitle.isDisposed()?reportTitle:txtTitle.getText();
	}

	public void setReportTitle(String title){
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
		// Two units of work, one for each list.
		p.beginTask(Resources.getMsgString("Load.Loading"),2);
		p.subTask(Resources.getMsgString("LoadingGroupMembership"));
		deaneryList = MDeanery.listDeaneries();p.worked(1);
		p.subTask(Resources.getMsgString("LoadingRoles"));
		// Only congregations the user may read are offered.
		congregationList = MCongregation.listMyCongregations(IDbUtil.Permission.Read);
		p.worked(1);
	}

	@Override
	public void refresh() {
		vwrDeanery.setSource(deaneryList);
		vwrCongregation.setSource(congregationList);
	}

	public int getScope(){
		// Live buttons are checked in the order borough, deanery, congregation. When all are
		// disposed or unselected, the captured scope is returned, which stays 0 if no selected
		// button was captured.
		return !btnComplete.isDisposed() && btnComplete.getSelection()?1:
			(!btnDeanery.isDisposed() && btnDeanery.getSelection()?2:
				(!btnCongregation.isDisposed() && btnCongregation.getSelection()?3:scope));
	}

	public int getCongregationID(){
		// A congregation id is reported only when the scope is congregation, and otherwise -1.
		if(getScope()==3)
			return !cmbCongregation.isDisposed()?vwrCongregation.getSelectedObjectID():congregationID;
		return -1;
	}

	public int getDeaneryID(){
		if(getScope()==2)
			return !cmbDeanery .isDisposed()?vwrDeanery.getSelectedObjectID():deaneryID;
		return -1;
	}
	public Date getStartDate() {
		if(txtStartDate.isDisposed()){
			return startDate;
		}
		try{
			// Uses the same parsing as widgetDisposed, so an unparsable text yields null instead
			// of an exception.
			return new Date(Util.getDateFormat().parse(txtStartDate.getText()).getTime());
		}catch(Exception ex){
			return null;
		}
	}
	public Date getEndDate() {
		if(txtEndDate.isDisposed()){
			return endDate;
		}
		try{
			return new Date(Util.getDateFormat().parse(txtEndDate.getText()).getTime());
		}catch(Exception ex){
			return null;
		}
	}

	public Map<String,Object> getReportParameters(){
		Map<String, Object> m = new HashMap<String, Object>();
		// Display values for the report: the title and both dates converted to strings by
		// Util.dateToStr.
		m.put("TITLE", getReportTitle());
		m.put("DateFrom", Util.dateToStr(getStartDate()));
		m.put("DateTo", Util.dateToStr(getEndDate()));
		return m;
	}

	public Map<String,Object> getReportConstraints(){
		Map<String,Object> m = new HashMap<String,Object>();
		// The id is stored in i so it is fetched once. A -1 becomes null, so with the deanery
		// scope and no deanery chosen the map holds "deanery_id" with a null value. Scope 1 or 0
		// adds no unit key.
		int i=-1;
		switch(getScope()){
		case 2:
			m.put("deanery_id", (i=getDeaneryID())==-1?null:i);
			break;
		case 3:
			m.put("congregation_id",(i=getCongregationID())==-1?null:i);
			break;
		}
		// Date keys appear only when parsing succeeded. For example, a valid start and an empty
		// end give only "start_date".
		if(getStartDate()!=null)
			m.put("start_date", getStartDate());
		if(getEndDate()!=null)
			m.put("end_date", getEndDate());
		return m;
	}
}
