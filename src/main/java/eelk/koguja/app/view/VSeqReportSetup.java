/*
 * Collects report settings: a title and up to three sort levels, each a field from a combo plus an
 * ascending or descending radio pair. The title text, the three combos and the three descending
 * radios register this view as their dispose listener. At disposal, widgetDisposed copies each
 * one's value into a matching field. The getters and setOrderFields test isDisposed: they work on
 * the live widget while it exists and on those cached fields afterwards, so callers can read or
 * set the settings after the widgets are gone.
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

public class VSeqReportSetup extends View implements DisposeListener {
	/**
	 * Cache of the title text, filled in widgetDisposed; it stays null until the text field is
	 * disposed.
	 */
	private String reportTitle;
	
	/**
	 * Cached sort fields and directions, used once their widgets are disposed. The asc flags stay
	 * false until a descending radio is disposed or setOrderFields writes them.
	 */
	private DomReportField f1;
	private DomReportField f2;
	private DomReportField f3;
	private boolean asc1;
	private boolean asc2;
	private boolean asc3;
	
	private Text txtTitle;

	private Combo cmbOrderFirst;
	private DomComboViewer<DomReportField> vwrOrderFirst;
	private Button btnOrderFirstAsc;
	private Button btnOrderFirstDesc;

	private Combo cmbOrderSecond;
	private DomComboViewer<DomReportField> vwrOrderSecond;
	private Button btnOrderSecondAsc;
	private Button btnOrderSecondDesc;

	private Combo cmbOrderThird;
	private DomComboViewer<DomReportField> vwrOrderThird;
	private Button btnOrderThirdAsc;
	private Button btnOrderThirdDesc;

	public VSeqReportSetup(Composite parent) {
		super(parent);
	}

	public VSeqReportSetup(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	public void widgetDisposed(DisposeEvent e) {
		// Each branch saves the value of the one widget being disposed. Only the descending radios
		// are watched: the direction is stored as the negation of their selection, and the
		// ascending radios carry no state of their own here.
		Object s = e.getSource();
		if (txtTitle == s) {
			this.reportTitle = txtTitle.getText();
		}
		else if (cmbOrderFirst == s) {
			this.f1 = vwrOrderFirst.getSelectedObject();
		}
		else if (cmbOrderSecond == s) {
			this.f2 = vwrOrderSecond.getSelectedObject();
		}
		else if (cmbOrderThird == s) {
			this.f3 = vwrOrderThird.getSelectedObject();
		}
		else if (btnOrderFirstDesc == s) {
			this.asc1 = !btnOrderFirstDesc.getSelection();
		}
		else if (btnOrderSecondDesc == s) {
			this.asc2 = !btnOrderSecondDesc.getSelection();
		}
		else if (btnOrderThirdDesc == s) {
			this.asc3 = !btnOrderThirdDesc.getSelection();
		}
	}
	
	public String getReportTitle() {
		// Reads the live text while the field exists, otherwise the value cached at disposal.
		return txtTitle.isDisposed() ? this.reportTitle : txtTitle.getText();
	}
	
	public void setReportTitle(String title) {
		txtTitle.setText(title);
	}

	@Override
	protected void initControls() {
		GridLayout layout = new GridLayout(1, false);
		this.setLayout(layout);
		
		// A Group with no text, used only as a bordered box around the title row.
		Composite cmpTitle = new Group(this, SWT.NONE);
		cmpTitle.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cmpTitle.setLayout(new GridLayout(2, false));
		{
			Label lblTitle = new Label(cmpTitle, SWT.NONE);
			lblTitle.setText(Resources.getString("VSeqReportSetup.lblTitle")); 
			lblTitle.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

			txtTitle = new Text(cmpTitle, SWT.BORDER);
			txtTitle.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			txtTitle.addDisposeListener(this);
		}
		
		Group grpSort = new Group(this, SWT.NONE);
		grpSort.setText(Resources.getString("VSeqReportSetup.grpSort")); 
		grpSort.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Three columns per sort level: label, combo, then a composite holding that level's radio
		// pair.
		grpSort.setLayout(new GridLayout(3, false));

		{
			Label lblOrderFirst = new Label(grpSort, SWT.NONE);
			lblOrderFirst.setText(Resources.getString("VSeqReportSetup.lblOrderFirst"));
			lblOrderFirst.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
	
			cmbOrderFirst = new Combo(grpSort, SWT.BORDER);
			cmbOrderFirst.addDisposeListener(this);
			cmbOrderFirst.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			
			vwrOrderFirst = new DomComboViewer<DomReportField>(cmbOrderFirst);
			
			// Each radio pair sits in its own composite because SWT makes radio buttons that share
			// a parent mutually exclusive. With a shared parent, only one of the six could be
			// selected at a time.
			Composite cmpFirst = new Composite(grpSort, SWT.NONE);
			cmpFirst.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			cmpFirst.setLayout(new GridLayout(2, false));
			
			// No initial selection is set, so with neither radio chosen the level reads as
			// ascending in getOrderFields.
			btnOrderFirstAsc = new Button(cmpFirst, SWT.RADIO);
			btnOrderFirstAsc.setText(Resources.getString("VSeqReportSetup.btnOrderFirstAsc"));
			
			btnOrderFirstDesc = new Button(cmpFirst, SWT.RADIO);
			btnOrderFirstDesc.addDisposeListener(this);
			btnOrderFirstDesc.setText(Resources.getString("VSeqReportSetup.btnOrderFirstDesc"));
			
			Label lblOrderSecond = new Label(grpSort, SWT.NONE);
			lblOrderSecond.setText(Resources.getString("VSeqReportSetup.lblOrderSecond"));
			lblOrderSecond.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
	
			cmbOrderSecond = new Combo(grpSort, SWT.BORDER);
			cmbOrderSecond.addDisposeListener(this);
			cmbOrderSecond.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			
			vwrOrderSecond = new DomComboViewer<DomReportField>(cmbOrderSecond);
			
			Composite cmpSecond = new Composite(grpSort, SWT.NONE);
			cmpSecond.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			cmpSecond.setLayout(new GridLayout(2, false));
			
			btnOrderSecondAsc = new Button(cmpSecond, SWT.RADIO);
			btnOrderSecondAsc.setText(Resources.getString("VSeqReportSetup.btnOrderSecondAsc"));
			
			btnOrderSecondDesc = new Button(cmpSecond, SWT.RADIO);
			btnOrderSecondDesc.addDisposeListener(this);
			btnOrderSecondDesc.setText(Resources.getString("VSeqReportSetup.btnOrderSecondDesc"));
			
			Label lblOrderThird = new Label(grpSort, SWT.NONE);
			lblOrderThird.setText(Resources.getString("VSeqReportSetup.lblOrderThird"));
			lblOrderThird.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
	
			cmbOrderThird = new Combo(grpSort, SWT.BORDER);
			cmbOrderThird.addDisposeListener(this);
			cmbOrderThird.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			
			vwrOrderThird = new DomComboViewer<DomReportField>(cmbOrderThird);
			
			Composite cmpThird = new Composite(grpSort, SWT.NONE);
			cmpThird.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			cmpThird.setLayout(new GridLayout(2, false));
			
			btnOrderThirdAsc = new Button(cmpThird, SWT.RADIO);
			btnOrderThirdAsc.setText(Resources.getString("VSeqReportSetup.btnOrderThirdAsc"));
			
			btnOrderThirdDesc = new Button(cmpThird, SWT.RADIO);
			btnOrderThirdDesc.addDisposeListener(this);
			btnOrderThirdDesc.setText(Resources.getString("VSeqReportSetup.btnOrderThirdDesc"));
		}
		
		this.addDisposeListener(this);
	}

	public Map<String, Object> getReportParameters() {
		// A new map on each call, with the title as its only entry, under the key TITLE.
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("TITLE", getReportTitle());
		return m;
	}

	public void setOrderableFields(List<DomReportField> listOrderFields) {
		// All three levels offer the same list of fields.
		vwrOrderFirst.setSource(listOrderFields);
		vwrOrderSecond.setSource(listOrderFields);
		vwrOrderThird.setSource(listOrderFields);
	}
	
	public List<DomReportField> getOrderFields() {
		List<DomReportField> list = new ArrayList<DomReportField>();
		DomReportField field;
		
		// For each level, the field comes from the combo while it exists, otherwise from the
		// cache. An empty level is skipped, so the list has no gaps. Example: nothing chosen at
		// level one and a field chosen with Descending at level two gives a one-element list
		// holding that field with asc false.
		if (cmbOrderFirst.isDisposed()) {
			field = f1;
		}
		else {
			field = vwrOrderFirst.getSelectedObject();
		}
		
		if (field != null) {
			boolean asc;
			if (btnOrderFirstDesc.isDisposed()) {
				asc = asc1;
			}
			else {
				// Ascending is the negation of the descending radio, so a level with neither radio
				// selected counts as ascending.
				asc = !btnOrderFirstDesc.getSelection();
			}
			// The direction is written onto the selected field object itself before it is added.
			field.setAsc(asc);
			list.add(field);
		}

		if (cmbOrderSecond.isDisposed()) {
			field = f2;
		}
		else {
			field = vwrOrderSecond.getSelectedObject();
		}
		
		if (field != null) {
			boolean asc;
			if (btnOrderSecondDesc.isDisposed()) {
				asc = asc2;
			}
			else {
				asc = !btnOrderSecondDesc.getSelection();
			}
			field.setAsc(asc);
			list.add(field);
		}

		if (cmbOrderThird.isDisposed()) {
			field = f3;
		}
		else {
			field = vwrOrderThird.getSelectedObject();
		}

		if (field != null) {
			boolean asc;
			if (btnOrderThirdDesc.isDisposed()) {
				asc = asc3;
			}
			else {
				asc = !btnOrderThirdDesc.getSelection();
			}
			field.setAsc(asc);
			list.add(field);
		}

		return list;
	}
	
	public void setOrderFields(List<DomReportField> fields) {
		// A null list changes nothing.
		if (fields == null) {
			return;
		}

		// Each level is applied only when the list reaches that index and the entry is non-null;
		// other levels keep their current values. Example: [A ascending, null] selects A with Asc
		// checked at level one and leaves levels two and three as they were.
		if (fields.size() > 0
			&& fields.get(0) != null) {
			if (cmbOrderFirst.isDisposed()) {
				this.f1 = fields.get(0);
			}
			else {
				// A live combo is selected by the field's id, whereas the cache keeps the object
				// itself.
				vwrOrderFirst.setSelectedObject(fields.get(0).getId());
			}
			// The direction goes to the cache if either radio is gone. Otherwise both radios are
			// set, so exactly one of the pair is checked.
			if (btnOrderFirstAsc.isDisposed()
				|| btnOrderFirstDesc.isDisposed()) {
				this.asc1 = fields.get(0).isAsc();
			}
			else {
				btnOrderFirstAsc.setSelection(fields.get(0).isAsc());
				btnOrderFirstDesc.setSelection(!fields.get(0).isAsc());
			}
		}

		if (fields.size() > 1
			&& fields.get(1) != null) {
			if (cmbOrderSecond.isDisposed()) {
				this.f2 = fields.get(1);
			}
			else {
				vwrOrderSecond.setSelectedObject(fields.get(1).getId());
			}
			if (btnOrderSecondAsc.isDisposed()
				|| btnOrderSecondDesc.isDisposed()) {
				this.asc2 = fields.get(1).isAsc();
			}
			else {
				btnOrderSecondAsc.setSelection(fields.get(1).isAsc());
				btnOrderSecondDesc.setSelection(!fields.get(1).isAsc());
			}
		}

		if (fields.size() > 2
			&& fields.get(2) != null) {
			if (cmbOrderThird.isDisposed()) {
				this.f3 = fields.get(2);
			}
			else {
				vwrOrderThird.setSelectedObject(fields.get(2).getId());
			}
			if (btnOrderThirdAsc.isDisposed()
				|| btnOrderThirdDesc.isDisposed()) {
				this.asc3 = fields.get(2).isAsc();
			}
			else {
				btnOrderThirdAsc.setSelection(fields.get(2).isAsc());
				btnOrderThirdDesc.setSelection(!fields.get(2).isAsc());
			}
		}
	}
}
