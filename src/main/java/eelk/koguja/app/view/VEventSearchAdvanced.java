/*
 * Builds an advanced event search form and moves its values into and out of an EventExpression.
 * Subclasses supply a specific top-left pane, the event type used to list states, the event date
 * label and the event group title. initControls lays out three areas: the event group on the right
 * from 40% of the width, the subclass pane at the top left, and a participant group filling the
 * space below that pane. fillExp copies each widget into the matching expression field, turning
 * unselected combos into null. loadExp writes the same fields back into the widgets. initControls
 * must have run before either of them, and the place and congregation combos get their choices
 * only through setEventLocations and setCongregations.
 */
package eelk.koguja.app.view;

import eelk.koguja.app.gui.FuzzyDatePickerSearch;
import eelk.koguja.app.viewer.DomComboViewer;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomEventLocation;
import eelk.koguja.lib.model.DomEventState;
import eelk.koguja.lib.search.EventExpression;
import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.Util;

import java.sql.Time;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public abstract class VEventSearchAdvanced<S extends EventExpression> extends VAdvancedSearch<S> {

	/* ======== VIEW CONTROLS */
	private Combo cmbCongregation;
	private Label lblDocumentNumber;
	private Text txtDocumentNumberFrom;
	private Text txtDocumentNumberTo;
	/**
	 * Both state viewers share one list, whose first entry is a blank state.
	 */
	private DomComboViewer<DomEventState> vwrState;
	private DomComboViewer<DomEventState> vwrStateExcept;
	private DomComboViewer<DomEventLocation> vwrPlace;
	/**
	 * Each date picker supplies a start date and a fuzzy end date, so one picker describes a date
	 * range.
	 */
	private FuzzyDatePickerSearch dpcAppDate;
	private FuzzyDatePickerSearch dpcEventDate;
	private Text txtEventBeginTime;
	private Text txtEventEndTime;
	private Text txtParticipantFirstName;
	private Text txtParticipantLastName;
	
	public VEventSearchAdvanced(Composite parent){
		this(parent,SWT.NONE);
	}
	
	public VEventSearchAdvanced(Composite parent, int style){
		super(parent,style);
	}
	
	/**
	 * Called once from initControls with this form as the parent. The returned composite is
	 * positioned by this class.
	 */
	protected abstract Composite getSpecificPane(final Composite parent, final int style );
	/**
	 * Passed to DomEventState.listAll to choose which states the two state combos offer.
	 */
	protected abstract int getEventType();
	protected abstract String getEventDateLabel();
	protected abstract String getEventTitleName();
	
	@Override
	protected void initControls() {
		FormLayout ltForm = new FormLayout();
		ltForm.marginWidth = 5;
		ltForm.marginHeight = 5;
		this.setLayout(ltForm);
		
		Composite cmpSpecificPane = getSpecificPane(this,SWT.NONE);
		Group grpParticipant = new Group(this,SWT.NONE);
		Group grpEvent = new Group(this,SWT.NONE);
		grpEvent.setText(getEventTitleName());
		grpEvent.setLayout(new GridLayout(4,false));
		
		FormData formData = new FormData();
		// The event group is pinned to the top and spans from 40% of the form width to the right
		// edge.
		formData.top = new FormAttachment(0,0);
		formData.left = new FormAttachment(40,0);
		formData.right = new FormAttachment(100,0);
		grpEvent.setLayoutData(formData);
		
		formData = new FormData();
		// The participant group starts 5 pixels below the subclass pane, fills to the bottom, and
		// ends 5 pixels left of the event group.
		formData.top = new FormAttachment(cmpSpecificPane,5);
		formData.bottom = new FormAttachment(100,0);
		formData.left = new FormAttachment(0,0);
		formData.right = new FormAttachment(grpEvent,-5);
		grpParticipant.setLayoutData(formData);
		
		// The subclass pane takes the top-left corner, with the same right edge as the participant
		// group.
		formData = new FormData();
		formData.top = new FormAttachment(0,0);
		formData.left = new FormAttachment(0,0);
		formData.right = new FormAttachment(grpEvent, -5);
		cmpSpecificPane.setLayoutData(formData);
		
		Label lblCongregation = new Label(grpEvent,SWT.NONE);
		lblCongregation.setText(Resources.getString("VEventSearchAdvanced.lblCongregation"));
		lblCongregation.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		
		cmbCongregation = new Combo(grpEvent, Combo.LIMIT);
		cmbCongregation.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		vwrCongregation = new DomComboViewer<DomCongregation>(cmbCongregation);
		
		// The congregation label variable is reused here to create the document number label.
		lblCongregation = new Label(grpEvent,SWT.NONE);
		lblCongregation.setText(Resources.getString("VEventSearchAdvanced.lblDocumentNumber"));
		lblCongregation.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		
		Composite cmpDocumentNumber = new Composite(grpEvent,SWT.NONE);
		GridLayout gridLayout = new GridLayout( 3, false );
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		cmpDocumentNumber.setLayout(gridLayout);
		cmpDocumentNumber.setLayoutData(new GridData(GridData.FILL_BOTH));
	
		// Both document number fields share this layout data. With grabExcessHorizontalSpace set
		// and a widthHint of 20, they split the spare width evenly around the dash.
		GridData gridData = new GridData( GridData.FILL_HORIZONTAL );
		gridData.grabExcessHorizontalSpace = true;
		gridData.widthHint = 20;
		
		txtDocumentNumberFrom = new Text(cmpDocumentNumber,SWT.SINGLE|SWT.BORDER);
		txtDocumentNumberFrom.setLayoutData(gridData);
		
		Label lblBetween = new Label(cmpDocumentNumber,SWT.NONE);
		lblBetween.setText("-");
		
		txtDocumentNumberTo = new Text(cmpDocumentNumber,SWT.SINGLE|SWT.BORDER);
		txtDocumentNumberTo.setLayoutData(gridData);

		Label lblState = new Label(grpEvent,SWT.NONE);
		lblState.setText(Resources.getString("VEventSearchAdvanced.lblState"));
		lblState.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		
		Combo cmbState = new Combo(grpEvent,SWT.READ_ONLY);
		vwrState = new DomComboViewer<DomEventState>(cmbState);
		List<DomEventState> stateList = DomEventState.listAll(getEventType());
		// A blank state is put at index 0 so the combo offers an entry that selects no particular
		// state.
		stateList.add( 0 , new DomEventState() );
		vwrState.setSource(stateList);
		cmbState.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label lblAppDate = new Label(grpEvent,SWT.NONE);
		lblAppDate.setText(Resources.getString("VEventSearchAdvanced.lblAppDate"));
		lblAppDate.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));	
		
		GridData gData = new GridData( GridData.FILL_HORIZONTAL );
		gData.grabExcessHorizontalSpace = true;
		gData.widthHint = 120;
		dpcAppDate = new FuzzyDatePickerSearch(grpEvent, SWT.BORDER);
		// The picker's inner layout has three columns and no margins, so it lines up with the
		// other grid cells.
		GridLayout layout = new GridLayout( 3, false );
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		dpcAppDate.setLayout(layout);
		dpcAppDate.setLayoutData(gData);
		
		Label lblStateExcept = new Label(grpEvent,SWT.NONE);
		lblStateExcept.setText(Resources.getString("VEventSearchAdvanced.lblStateExcept"));
		lblStateExcept.setLayoutData(new GridData( GridData.HORIZONTAL_ALIGN_END ));
		
		Combo cmbStateExcept = new Combo(grpEvent,SWT.READ_ONLY);
		vwrStateExcept = new DomComboViewer<DomEventState>(cmbStateExcept);
		// The same list, including the leading blank, feeds the excluded-state combo.
		vwrStateExcept.setSource(stateList);
		cmbStateExcept.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label lblEventDate = new Label(grpEvent,SWT.NONE);
		lblEventDate.setText(getEventDateLabel());
		lblEventDate.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		
		dpcEventDate = new FuzzyDatePickerSearch(grpEvent, SWT.BORDER);
		// A default GridLayout has one column, unlike the three-column layout of the application
		// date picker.
		GridLayout layout2 = new GridLayout();
		layout2.marginWidth = 0;
		layout2.marginHeight = 0;
		dpcEventDate.setLayout(layout2);
		gData = new GridData( GridData.FILL_HORIZONTAL );
		gData.grabExcessHorizontalSpace = true;
		gData.widthHint = 150;
		dpcEventDate.setLayoutData(gData);
		
		Label lblPlace = new Label(grpEvent,SWT.NONE);
		lblPlace.setText(Resources.getString("VEventSearchAdvanced.lblPlace"));
		lblPlace.setLayoutData(new GridData( GridData.HORIZONTAL_ALIGN_END ));
		
		Combo cmbPlace = new Combo(grpEvent,SWT.READ_ONLY);
		// No blank entry is added here; the place choices come entirely from setEventLocations.
		cmbPlace.setLayoutData(new GridData( GridData.FILL_BOTH ));
		vwrPlace = new DomComboViewer<DomEventLocation>(cmbPlace);
		
		Label lblEventTime = new Label(grpEvent,SWT.NONE);
		lblEventTime.setText(Resources.getString("VEventSearchAdvanced.lblEventTime"));
		lblEventTime.setLayoutData(new GridData( GridData.HORIZONTAL_ALIGN_END ));
		
		Composite cmpTime = new Composite(grpEvent,SWT.NONE);
		GridLayout layout3 = new GridLayout(3,false);
		layout3.marginWidth = 0;
		layout3.marginHeight = 0;
		cmpTime.setLayout(layout3);
		cmpTime.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// The begin and end time fields share this data, with the same even split as the document
		// number fields.
		gData = new GridData( GridData.FILL_HORIZONTAL );
		gData.grabExcessHorizontalSpace = true;
		gData.widthHint = 20;
		
		txtEventBeginTime = new Text(cmpTime,SWT.SINGLE|SWT.BORDER);
		txtEventBeginTime.setLayoutData(gData);
		
		Label lblLine3 = new Label(cmpTime,SWT.NONE);
		lblLine3.setText("-");
		
		txtEventEndTime = new Text(cmpTime,SWT.SINGLE|SWT.BORDER);
		txtEventEndTime.setLayoutData(gData);

		grpParticipant.setText(Resources.getString("VEventSearchAdvanced.grpParticipant"));
		grpParticipant.setLayout(new GridLayout(4,false));
		
		Label lblParticipantFirstName = new Label(grpParticipant,SWT.NONE);
		lblParticipantFirstName.setText(Resources.getString("VEventSearchAdvanced.lblParticipantFirstName"));
		lblParticipantFirstName.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		txtParticipantFirstName = new Text(grpParticipant,SWT.SINGLE|SWT.BORDER);
		txtParticipantFirstName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label lblParticipantLastName = new Label(grpParticipant,SWT.NONE);
		lblParticipantLastName.setText(Resources.getString("VEventSearchAdvanced.lblParticipantLastName"));
		lblParticipantLastName.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		txtParticipantLastName = new Text(grpParticipant,SWT.SINGLE|SWT.BORDER);
		txtParticipantLastName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}
	
	@Override
	public void fillExp(final S e){
		if(e==null)
			return;
		final DomCongregation congregation = vwrCongregation.getSelectedObject();
		// The congregation filter is null when nothing is selected or the first entry is chosen,
		// since both give an index of 0 or -1. For example, index 0 gives null, while index 2
		// gives that congregation's id.
		e.congregation.setValue( congregation == null || cmbCongregation.getSelectionIndex() <= 0 ? null : congregation.getId() );
		e.documentNumberFrom.setValue(txtDocumentNumberFrom.getText());
		e.documentNumberTo.setValue(txtDocumentNumberTo.getText());
		// An ID of -1 from the viewer is stored as null, leaving the state criterion unset. The
		// same mapping applies to the excluded state and the place.
		e.state.setValue(vwrState.getSelectedObjectID()==-1?null:vwrState.getSelectedObjectID());
		e.stateExcept.setValue(vwrStateExcept.getSelectedObjectID()==-1?null:vwrStateExcept.getSelectedObjectID());
		// The application date range comes from one picker: the start from getSqlDate and the end
		// from getSqlFuzzyDate.
		e.appDateStart.setValue(dpcAppDate.getSqlDate());
		e.appDateEnd.setValue(dpcAppDate.getSqlFuzzyDate());
		e.eventDateStart.setValue(dpcEventDate.getSqlDate());
		e.eventDateEnd.setValue(dpcEventDate.getSqlFuzzyDate());
		// The time texts are parsed by Util.strToTime, and the result is cast to java.sql.Time.
		e.eventTimeStart.setValue((Time) Util.strToTime(txtEventBeginTime.getText()));
		e.eventTimeEnd.setValue((Time) Util.strToTime(txtEventEndTime.getText()));
		e.place.setValue(vwrPlace.getSelectedObjectID()==-1?null:vwrPlace.getSelectedObjectID());
		// Name texts are stored exactly as typed, including an empty string.
		e.participantFirstName.setValue(txtParticipantFirstName.getText());
		e.participantLastName.setValue(txtParticipantLastName.getText());
	}
	
	@Override
	public void loadExp(final S e){
		if(e==null)
			return;
		// Mirrors fillExp field by field. String criteria go through Util.d, and times through
		// Util.timeToStr, before being put into the text fields.
		vwrCongregation.setSelectedObject(e.congregation.getValue());
		txtDocumentNumberFrom.setText(Util.d(e.documentNumberFrom.getValue()));
		txtDocumentNumberTo.setText(Util.d(e.documentNumberTo.getValue()));
		vwrState.setSelectedObject(e.state.getValue());
		vwrStateExcept.setSelectedObject(e.stateExcept.getValue());
		vwrPlace.setSelectedObject(e.place.getValue());
		dpcAppDate.setDate(e.appDateStart.getValue());
		dpcAppDate.setFuzzyDate(e.appDateEnd.getValue());
		dpcEventDate.setDate(e.eventDateStart.getValue());
		dpcEventDate.setFuzzyDate(e.eventDateEnd.getValue());
		txtEventBeginTime.setText(Util.timeToStr(e.eventTimeStart.getValue()));
		txtEventEndTime.setText(Util.timeToStr(e.eventTimeEnd.getValue()));
		txtParticipantFirstName.setText(Util.d(e.participantFirstName.getValue()));
		txtParticipantLastName.setText(Util.d(e.participantLastName.getValue()));
	}
	
	/**
	 * Replaces the place combo's choices. Until this is called the combo is empty, and loadExp
	 * cannot select a stored place.
	 */
	public void setEventLocations(final List<DomEventLocation> locations){
		this.vwrPlace.setSource(locations);
	}
	
	/**
	 * Sets congregations to choose from
	 * @param congregations
	 */
	@Override
	public void setCongregations(final List<DomCongregation> congregations){
		this.vwrCongregation.setSource( congregations );
	}
	/**
	 * Get combo viewer for event places
	 * @return
	 */
	public DomComboViewer<DomEventLocation> getVwrPlace(){
		return vwrPlace;
	}
}
