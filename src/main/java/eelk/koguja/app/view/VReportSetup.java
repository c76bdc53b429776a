/*
 * Collects a report title and up to three sort fields, each with a direction, and returns them
 * after the panel's widgets may already be disposed. initControls builds the title text and three
 * sort rows, each a combo with an ascending/descending radio pair, and registers this class as
 * dispose listener on the title text, each combo and each descending button. widgetDisposed copies
 * each widget's value into the cache fields, and every getter reads the live widget unless it is
 * disposed, in which case it returns the cached copy. setOrderFields must run first to fill the
 * combos; getOrderFields returns the chosen fields in row order.
 */
package eelk.koguja.app.view;

import eelk.koguja.app.viewer.DomComboViewer;
import eelk.koguja.lib.model.DomReportField;
import eelk.koguja.lib.util.Resources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

public class VReportSetup extends View implements DisposeListener {

	/**
	 * Cached widget values, filled only by widgetDisposed and read only after the matching widget
	 * is disposed.
	 */
	private String reportTitle;
	private DomReportField f1;
	private DomReportField f2;
	private DomReportField f3;
	/**
	 * Ascending flags hold the negation of the descending button's selection, so an unset row
	 * counts as ascending.
	 */
	private boolean asc1;	
	private boolean asc2;
	private boolean asc3;
	
	private Text txtTitle;
	
	private Combo cmbOrderFirst;
	private DomComboViewer<DomReportField> vwrOrderFirst;
	private Button btnOrderFirstDesc;
	private Combo cmbOrderSecond;
	private DomComboViewer<DomReportField> vwrOrderSecond;
	private Button btnOrderSecondDesc;
	private Combo cmbOrderThird;
	private DomComboViewer<DomReportField> vwrOrderThird;
	private Button btnOrderThirdDesc;
	
	public VReportSetup(Composite parent) {
		super(parent);
	}

	public VReportSetup(Composite parent, int style) {
		super(parent, style);
	}

	/** Keeps the widget values so they can still be read after the widgets are disposed. */
	public void widgetDisposed(DisposeEvent e) {
		// Sources are matched by identity; the composite itself is also registered, but it matches
		// no branch and is ignored.
		Object s = e.getSource();
		if (txtTitle == s) {
			reportTitle = txtTitle.getText();
		} else if (cmbOrderFirst == s) {
			f1 = vwrOrderFirst.getSelectedObject();
		} else if (cmbOrderSecond == s) {
			f2 = vwrOrderSecond.getSelectedObject();
		} else if (cmbOrderThird == s) {
			f3 = vwrOrderThird.getSelectedObject();
		} else if (btnOrderFirstDesc == s) {
			// Only the descending button is tracked, so asc is true whenever descending is not
			// selected, including when neither radio is selected.
			asc1 = ! btnOrderFirstDesc.getSelection();
		} else if (btnOrderSecondDesc == s) {
			asc2 = ! btnOrderSecondDesc.getSelection();
		} else if (btnOrderThirdDesc == s) {
			asc3 = ! btnOrderThirdDesc.getSelection();			
		}
	}

	public String getReportTitle() {
		return txtTitle.isDisposed() ? reportTitle : txtTitle.getText();
	}

	public void setReportTitle(String title) {
		// Writes straight to the widget, so it needs initControls to have run; unlike
		// getReportTitle it has no cached fallback.
		this.txtTitle.setText(title);
	}

	@Override
	protected void initControls() {
		GridLayout layout = new GridLayout(1, false);
		this.setLayout(layout);
		
		// A Group without text, laid out as two columns: right-aligned label, then a text that
		// takes the rest of the width.
		Composite cmpTitle = new Group(this, SWT.NONE);
		cmpTitle.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cmpTitle.setLayout(new GridLayout(2, false));
		Label lblTitle = new Label(cmpTitle, SWT.NONE);
		lblTitle.setText(Resources.getString("VReportSetup.lblTitle"));
		lblTitle.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		txtTitle = new Text(cmpTitle, SWT.BORDER);
		txtTitle.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtTitle.addDisposeListener(this);
		
		Group grpSort = new Group(this, SWT.NONE);
		grpSort.setText(Resources.getString("VReportSetup.grpSort"));
		grpSort.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Four columns, one per widget of a sort row (label, combo, ascending radio, descending
		// radio), so each row fills exactly one grid line.
		grpSort.setLayout(new GridLayout(4, false));
		
		Label lblOrderFirst = new Label(grpSort, SWT.NONE);
		lblOrderFirst.setText(Resources.getString("VReportSetup.lblOrderFirst"));
		lblOrderFirst.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		cmbOrderFirst = new Combo(grpSort, SWT.BORDER);
		cmbOrderFirst.addDisposeListener(this);
		cmbOrderFirst.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		vwrOrderFirst = new DomComboViewer<DomReportField>(cmbOrderFirst);
		// The ascending radio is not kept in a field; its state is inferred from the descending
		// button.
		Button btnOrderFirstAsc = new Button(grpSort, SWT.RADIO);
		btnOrderFirstAsc.setText(Resources.getString("VReportSetup.btnOrderFirstAsc"));
		btnOrderFirstDesc = new Button(grpSort, SWT.RADIO);
		btnOrderFirstDesc.addDisposeListener(this);
		btnOrderFirstDesc.setText(Resources.getString("VReportSetup.btnOrderFirstDesc"));
		
		Label lblOrderSecond = new Label(grpSort, SWT.NONE);
		lblOrderSecond.setText(Resources.getString("VReportSetup.lblOrderSecond"));
		lblOrderSecond.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		cmbOrderSecond = new Combo(grpSort, SWT.BORDER);
		cmbOrderSecond.addDisposeListener(this);
		cmbOrderSecond.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		vwrOrderSecond = new DomComboViewer<DomReportField>(cmbOrderSecond);
		Button btnOrderSecondAsc = new Button(grpSort, SWT.RADIO);
		btnOrderSecondAsc.setText(Resources.getString("VReportSetup.btnOrderSecondAsc"));
		btnOrderSecondDesc = new Button(grpSort, SWT.RADIO);
		btnOrderSecondDesc.addDisposeListener(this);
		btnOrderSecondDesc.setText(Resources.getString("VReportSetup.btnOrderSecondDesc"));
		
		Label lblOrderThird = new Label(grpSort, SWT.NONE);
		lblOrderThird.setText(Resources.getString("VReportSetup.lblOrderThird"));
		lblOrderThird.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		cmbOrderThird = new Combo(grpSort, SWT.BORDER);
		cmbOrderThird.addDisposeListener(this);
		cmbOrderThird.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		vwrOrderThird = new DomComboViewer<DomReportField>(cmbOrderThird);
		Button btnOrderThirdAsc = new Button(grpSort, SWT.RADIO);
		btnOrderThirdAsc.setText(Resources.getString("VReportSetup.btnOrderThirdAsc"));
		btnOrderThirdDesc = new Button(grpSort, SWT.RADIO);
		btnOrderThirdDesc.addDisposeListener(this);
		btnOrderThirdDesc.setText(Resources.getString("VReportSetup.btnOrderThirdDesc"));
		
		
		// Registered on the composite too; see widgetDisposed.
		addDisposeListener(this);
	}

	/**
	 * Holds one entry, the current or cached title under "TITLE".
	 */
	public Map<String, Object> getReportParameters() {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("TITLE", getReportTitle());
		return m;
	}
	
	public List<DomReportField> getOrderFields() {
		List<DomReportField> list = new ArrayList<DomReportField>();
		DomReportField field;
		boolean asc;
		// Each row yields its field only if one is selected, so the list has zero to three
		// entries; for example, an empty first row and a second row with descending selected give
		// a single field with asc false.
		field = cmbOrderFirst.isDisposed() ? f1 : vwrOrderFirst.getSelectedObject();
		if (field != null) {
			asc = btnOrderFirstDesc.isDisposed() ? asc1 : !btnOrderFirstDesc.getSelection();  
			// setAsc changes the selected field object itself, not a copy made here.
			field.setAsc(asc);
			list.add(field);
		} 
		field = cmbOrderSecond.isDisposed() ? f2 : vwrOrderSecond.getSelectedObject();
		if (field != null) {
			asc = btnOrderSecondDesc.isDisposed() ? asc2 : !btnOrderSecondDesc.getSelection();  
			field.setAsc(asc);
			list.add(field);
		}
		field = cmbOrderThird.isDisposed() ? f3 : vwrOrderThird.getSelectedObject();
		if (field != null) {
			asc = btnOrderThirdDesc.isDisposed() ? asc3 : !btnOrderThirdDesc.getSelection();  
			field.setAsc(asc);
			list.add(field);
		}
		return list;
	}
	
	/**
	 * All three combos get the same list, so every row offers the same choices and one field can
	 * be picked in several rows.
	 */
	public void setOrderFields(List<DomReportField> fields) {
		vwrOrderFirst.setSource(fields);
		vwrOrderSecond.setSource(fields);
		vwrOrderThird.setSource(fields);
	}

}
