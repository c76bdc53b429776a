/*
 * Simple person search panel that extends the individual search form with a group combo. It lays
 * out the inherited surname and given-name fields again so that the name fields and the group
 * combo share one row, split at about one third and two thirds of the width. setGroups must supply
 * the list before a group can be picked. fillExp and loadExp let the superclass handle the name
 * fields first, then move the chosen group id between the combo and the expression's group
 * criterion.
 */
package eelk.koguja.app.view;

import eelk.koguja.app.viewer.DomComboViewer;
import eelk.koguja.lib.model.DomGroup;
import eelk.koguja.lib.search.PersonExpression;
import eelk.koguja.lib.util.Resources;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class VPersonSearchSimple extends VIndividualSearchSimple<PersonExpression> {
	public VPersonSearchSimple(Composite parent) {
		super(parent, SWT.NONE);	
	}

	public VPersonSearchSimple(Composite parent, int style) {
		super(parent, style);	
	}	
	
	private Combo cmbGroup;
	private DomComboViewer<DomGroup> vwrGroup; 
	
	@Override
	protected void initControls(){
		super.initControls();
		//controls
		Label lblGroup = new Label(this, SWT.NONE);
		lblGroup.setText(Resources.getString("VPersonSearchAdvanced.lblGroup"));
		cmbGroup = new Combo(this, Combo.LIMIT);
		vwrGroup = new DomComboViewer<DomGroup>(cmbGroup);		
		
		//layout
		FormData data = new FormData();
		// Each label is centred vertically on its own input, so the row lines up even if heights
		// differ.
		data.top = new FormAttachment(txtSurename, 0, SWT.CENTER);
		data.left = new FormAttachment(0, 0);
		lblSurename.setLayoutData(data);
		data = new FormData();
		data.left = new FormAttachment(lblSurename, 5);
		// The surname field ends at 33% of the width. On a 600 px panel that is 198 px, and the
		// given-name label starts 10 px further, at 208.
		data.right = new FormAttachment(33, 0);
		txtSurename.setLayoutData(data);		
		data = new FormData();
		data.top = new FormAttachment(txtGivenName, 0, SWT.CENTER);
		data.left = new FormAttachment(33, 10);		
		lblGivenName.setLayoutData(data);		
		data = new FormData();
		data.left = new FormAttachment(lblGivenName, 5);
		// The given-name field ends at 66%, and the group label follows 10 px after it.
		data.right = new FormAttachment(66, 0);
		txtGivenName.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(cmbGroup, 0, SWT.CENTER);
		data.left = new FormAttachment(txtGivenName, 10);		
		lblGroup.setLayoutData(data);		
		data = new FormData();
		data.left = new FormAttachment(lblGroup, 10);
		// The combo stretches to 5 px short of the right edge, taking whatever width is left.
		data.right = new FormAttachment(100, -5);
		cmbGroup.setLayoutData(data);
	}
	
	public void setGroups(List<DomGroup> groups){
		vwrGroup.setSource(groups);		
	}
	
	@Override
	public void fillExp(PersonExpression e){
		// A null expression is ignored, so the superclass is not called either.
		if (e==null) return;		
		super.fillExp(e);		
		DomGroup g = vwrGroup.getSelectedObject();		
		// Selection index 0 counts as no filter, the same as having no selection, and the
		// criterion is set to null. Only a later entry puts a group id into the search.
		e.group.setValue((g!=null&&cmbGroup.getSelectionIndex()>0) ? g.getId() : null);
	}
	
	@Override
	public void loadExp(PersonExpression e){
		if (e==null) return;		
		super.loadExp(e);
		// Selects the entry whose group matches the stored value, so setGroups has to have been
		// called first.
		vwrGroup.setSelectedObject(e.group.getValue());
	}
	
	@Override
	public PersonExpression createExp(){
		return new PersonExpression();
	}
	

	@Override
	public VMain.SearchMode getMode(){
		return VMain.SearchMode.PERSON;
	}	
}
