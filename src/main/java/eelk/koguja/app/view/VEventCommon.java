/*
 * Editing panel for a church event (a DomEvent) with four groups of controls: event details and
 * state, congregation, participants, and book and page. The expected order is setEvent, then load
 * to fetch the lookup lists and the officiant, then refresh to copy event fields into the widgets,
 * then collect to validate the widgets and write them back into the same event. Every section of
 * collect compares the old and new value and ORs any difference into askCommentOnSave, which load
 * resets to false. Participants live in lstParticipants and, keyed by person id, in
 * hshPartPersons. Add and remove events from the embedded VPersonData panel keep the two in step
 * and re-feed the table viewer.
 */
package eelk.koguja.app.view;

import eelk.koguja.app.dao.dao.MPersonSwt;
import eelk.koguja.app.dao.dao.MUserSwt;
import eelk.koguja.app.gui.DatePickerCombo;
import eelk.koguja.app.gui.FuzzyDatePickerCombo;
import eelk.koguja.app.gui.TableEx;
import eelk.koguja.app.seq.SeqSelectOfficiant;
import eelk.koguja.app.seq.Sequence;
import eelk.koguja.app.util.util.GuiUtil;
import eelk.koguja.app.viewer.DomComboCellEditor;
import eelk.koguja.app.viewer.DomComboViewer;
import eelk.koguja.app.viewer.DomLabelProvider;
import eelk.koguja.app.viewer.DomTableViewer;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.dao.MCongregation;
import eelk.koguja.lib.dao.MLocation;
import eelk.koguja.lib.dao.MRole;
import eelk.koguja.lib.events.BusinessObjectManagedEvent;
import eelk.koguja.lib.events.IBusinessObjectManagedListener;
import eelk.koguja.lib.model.BusinessObject;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomEvent;
import eelk.koguja.lib.model.DomEventState;
import eelk.koguja.lib.model.DomLocation;
import eelk.koguja.lib.model.DomParticipant;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomRole;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.Util;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Hashtable;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

/**
 * Listens as SelectionListener for the two non-default congregation radios and the officiant
 * button, as the person-managed listener for the participant panel, and as
 * ISelectionChangedListener for the participants table.
 */
public class VEventCommon extends VEdit implements SelectionListener, IBusinessObjectManagedListener<DomPerson>, ISelectionChangedListener {

	/**
	 * Starts at -1, and setEventType returns early on an equal value, so a call with -1 leaves the
	 * generic titles set by initControls.
	 */
	private int eventType = -1;

	/**
	 * Starts true; load sets it false, and every collect section can only switch it back to true,
	 * so after load it means some field differed from the loaded event.
	 */
	private boolean askCommentOnSave = true;
	/**
	 * Set once any participant is added or removed, and never cleared in this class;
	 * askCommentOnSave() ORs it in.
	 */
	private boolean participantsManaged = false;

	private SeqSelectOfficiant seqSelectOfficiant;

	private DomPerson officiant;
	private List<DomLocation> lstLocation;
	private List<DomCongregation> lstCongregation;
	/**
	 * Person objects by person id for the participants shown; the table's label provider
	 * dereferences the lookup result directly, so each listed participant needs an entry here.
	 */
	private Hashtable<Integer, DomPerson> hshPartPersons; // temporary buffer
	private List<DomRole> lstPartRoles;
	private List<DomParticipant> lstParticipants;
	private List<DomPerson> lstOfficant;

	private DomComboViewer<DomLocation> vwrLocation;
	private DomComboViewer<DomCongregation> vwrCongregation;
	private DomTableViewer<DomParticipant> vwrParticipants;
	private DomComboViewer<DomPerson> vwrOfficant;
	private DomComboCellEditor<DomRole> vwrPartRoles;

	private Group grpEvent;
	public Text txtNr;
	private Button rdbStateRegistered;
	private Button rdbStateReady;
	private Button rdbStateCompleted;
	private Button rdbStateCancelled;

	private DatePickerCombo dpcAppDate;
	private Text txtPassage;

	private FuzzyDatePickerCombo dpcEventDate;
	private Text txtEventStartTime;
	private Text txtEventEndTime;

	private Combo cmbLocation;
	private Button btnSelectOfficiant;

	private Text txtLegimitation;
	private Text txtRemark;

	private Button rdbMyCong;
	private Button rdbDefinedCong;
	private Button rdbOtherCong;
	private Combo cmbDefinedCong;
	private Text txtOtherCong;

	private VPersonData vwParticipant;
	private TableEx tblParticipants;

	private Text txtBook;
	private Text txtPage;

	public VEventCommon(Composite parent) {
		this(parent, SWT.NONE);
	}
	
	public VEventCommon(Composite parent, int style) {
		super(parent, style);
	}

	public int getEventType() {
		return eventType;
	}

	/**
	 * Codes 0 to 3 pick a specific group title; any other code falls back to the generic one. It
	 * touches grpEvent and the state radios, so it needs initControls to have run first.
	 */
	public void setEventType(int value) {
		if (eventType == value) return;
		eventType = value;
		switch (eventType) {
		case 0:
			grpEvent.setText(Resources.getString("VEventCommon.grpEvent.Baptism"));
			break;

		case 1:
			grpEvent.setText(Resources.getString("VEventCommon.grpEvent.Confirmation"));
			break;

		case 2:
			grpEvent.setText(Resources.getString("VEventCommon.grpEvent.Funeral"));
			break;

		case 3:
			grpEvent.setText(Resources.getString("VEventCommon.grpEvent.Wedding"));
			break;

		default:
			grpEvent.setText(Resources.getString("VEventCommon.grpEvent"));
			break;
		}
		
		// The four radios always stand for state codes 0 to 3, the same codes that refresh selects
		// and collectEventData writes; only their captions depend on the event type.
		rdbStateRegistered.setText(DomEventState.nameOf(eventType, Integer.valueOf(0)));
		rdbStateReady.setText(DomEventState.nameOf(eventType, Integer.valueOf(1)));
		rdbStateCompleted.setText(DomEventState.nameOf(eventType, Integer.valueOf(2)));
		rdbStateCancelled.setText(DomEventState.nameOf(eventType, Integer.valueOf(3)));
	}

	private DomEvent event;

	public DomEvent getEvent() {
		return event;
	}

	/**
	 * Must come before load: load reads the officiant id from this event and, in add mode, writes
	 * the congregation and state into it.
	 */
	public void setEvent(DomEvent event) {
		this.event = event;
	}

	public List<DomParticipant> getParticipants() {
		return lstParticipants;
	}

	/**
	 * Keeps the given list reference itself, so later adds and removes in manageParticipants
	 * change the caller's list. The person cache is rebuilt from it, and a later entry with the
	 * same person id overwrites an earlier one. A null list leaves the previous cache contents in
	 * place.
	 */
	public void setParticipants(List<DomParticipant> value) {
		lstParticipants = value;
		if (lstParticipants != null) {
			if (hshPartPersons == null)
				hshPartPersons = new Hashtable<Integer, DomPerson>();
			else
				hshPartPersons.clear();
			for (DomParticipant part : lstParticipants)
				hshPartPersons.put(part.getPersonId(), part.getPerson());
		}
	}

	@Override
	public void load(IProgressMonitor p) throws SQLException, ObjectNotFound {
		// Reports six units of work in total, one after each lookup list, one after the officiant
		// and one at the end.
		lstLocation = MLocation.listCurrentCongLocations();
		p.worked(1);
		lstOfficant = MUserSwt.congregationUsers(Session.congregation().getId(), "%", "%");
		p.worked(1);
		lstCongregation = MCongregation.listCongregations();
		p.worked(1);
		lstPartRoles = MRole.listRoles();
		p.worked(1);
		try {
			// Looks up the officiant only for a non-null, non-negative id. If the lookup throws
			// ObjectNotFound, the exception is swallowed and officiant keeps whatever value it had
			// before.
			if (event != null && (event.getOffciantId() != null) && (event.getOffciantId() >= 0))
				officiant = MPersonSwt.instance().getFromAll(event.getOffciantId());
			else
				officiant = null;
		} catch (ObjectNotFound e) {
		}
		// Cleared here so that only differences found by a later collect count as edits.
		askCommentOnSave = false;
		p.worked(1);
		// A newly added event defaults to the session's congregation and to state 2, which refresh
		// then shows as the third state radio.
		if (getMode() == ISave.SaveMode.SaveAdd) {
			event.setCongregationId(Session.congregation().getId());
			event.setState(2);
		}
		p.worked(1);
	}

	@Override
	public void refresh() {
		// The source is set before the loop so that setSelectedObject can find the matching
		// location. A location listed for the session congregation is preselected by exact name.
		vwrLocation.setSource(lstLocation);
		boolean foundLoc = false;
		for (DomLocation location : lstLocation)
			if (location.getName().equals(Session.congregation().getLocation())) {
				foundLoc = true;
				vwrLocation.setSelectedObject(location.getId());
				break;
			}
		// If the congregation's location name has no record, it is added to the combo as plain
		// text only. collectEventData later resolves such text by name or creates a record for it.
		if (!foundLoc && Session.congregation().getLocation() != null) {
			cmbLocation.add(Session.congregation().getLocation());
			cmbLocation.select(cmbLocation.indexOf(Session.congregation().getLocation()));
		}
		vwrCongregation.setSource(lstCongregation);
		vwrPartRoles.setSource(lstPartRoles);
		vwrOfficant.setSource(lstOfficant);
		if (event == null)
			return;
		// A null or out-of-range state selects no radio, and collectEventData then refuses to
		// continue until one is chosen.
		if(event.getState() != null) switch(event.getState()) {
		case 0:
			rdbStateRegistered.setSelection(true);
			break;
		case 1:
			rdbStateReady.setSelection(true);
			break;
		case 2:
			rdbStateCompleted.setSelection(true);
			break;
		case 3:
			rdbStateCancelled.setSelection(true);
			break;
		}
		if (event.getDocNr() != null)
			txtNr.setText(event.getDocNr());
		if (event.getApplicationDate() != null)
			dpcAppDate.setDate(event.getApplicationDate());
		if (event.getScripturalPassage() != null)
			txtPassage.setText(Util.d(event.getScripturalPassage()));
		if (event.getEventDate() != null)
			dpcEventDate.setDate(event.getEventDate());
		// Applied after the exact date, so a stored fuzzy date takes the picker's final say.
		if (event.getEventFuzzyDate() != null)
			dpcEventDate.setFuzzyDate(event.getEventFuzzyDate());
		if (event.getEventStart() != null)
			txtEventStartTime.setText(Util.timeToStr(event.getEventStart()));
		if (event.getEventEnd() != null)
			txtEventEndTime.setText(Util.timeToStr(event.getEventEnd()));
		if (event.getLocationId() != null)
			vwrLocation.setSelectedObject(event.getLocationId());
		if (event.getLegitimation() != null)
			txtLegimitation.setText(Util.d(event.getLegitimation()));
		if (event.getComment() != null)
			txtRemark.setText(Util.d(event.getComment()));

		// A programmatic setSelection on an SWT radio does not clear its siblings, so all three
		// are cleared before exactly one is set below.
		rdbMyCong.setSelection(false);
		rdbDefinedCong.setSelection(false);
		rdbOtherCong.setSelection(false);
		
		// Puts an empty DomPerson at the front of the officiant list as a blank first choice
		// before any officiant is selected.
		DomPerson nullPerson = new DomPerson(); 
		if (!lstOfficant.contains(null)){
			lstOfficant.add(0, nullPerson);
			vwrOfficant.setSource(lstOfficant);
		}
		// The officiant comes from all persons, while the list holds only congregation users, so
		// it is appended when absent before being selected by id.
		if (officiant != null) {
			if (!lstOfficant.contains(officiant)){
				lstOfficant.add(officiant);
				vwrOfficant.setSource(lstOfficant);
			}
			vwrOfficant.setSelectedObject(officiant.getId());
		}

		// A null id means a free-text congregation, an id different from the session's means a
		// listed congregation, and an equal id means the user's own congregation.
		Integer congId = event.getCongregationId();
		if (congId == null) {
			rdbOtherCong.setSelection(true);
			txtOtherCong.setText(Util.d(event.getCongregationName()));
		} else if (Session.congregation().getId() != congId.intValue()) {
			rdbDefinedCong.setSelection(true);
			vwrCongregation.setSelectedObject(congId);
		} else {
			rdbMyCong.setSelection(true);
		}
		// Programmatic selection fires no selection event, so the enabled state of the combo and
		// the text box is synced here by hand.
		cmbDefinedCong.setEnabled(rdbDefinedCong.getSelection());
		txtOtherCong.setEnabled(rdbOtherCong.getSelection());

		vwrParticipants.setSource(lstParticipants);

		if (event.getBook() != null)
			txtBook.setText(Util.d(event.getBook()));

		if (event.getPage() != null)
			txtPage.setText(Util.d(event.getPage()));
		
		dpcAppDate.setFocus();
	}

	@Override
	public boolean save(IProgressMonitor p) throws SQLException {
		// Persists nothing itself and always reports false.
		return false;
	}

	@Override
	public boolean collect() {
		if (event == null) return false;
		if (!collectEventData()) return false;
		if (!collectCongregationData()) return false;
		if (!collectBookData()) return false;
		return true;
	}

	/**
	 * Registers the listener on each state radio that already exists; called before initControls,
	 * it registers nothing.
	 */
	public void addStateSelectionListener(SelectionListener arg0) {
		if (rdbStateRegistered != null) rdbStateRegistered.addSelectionListener(arg0);
		if (rdbStateReady != null) rdbStateReady.addSelectionListener(arg0);
		if (rdbStateCompleted != null) rdbStateCompleted.addSelectionListener(arg0);
		if (rdbStateCancelled != null) rdbStateCancelled.addSelectionListener(arg0);
	}

	// Reaction ******************************************************

	@Override
	public void businessObjectManaged(BusinessObjectManagedEvent<DomPerson> e) {
		// Only events raised by this panel's own participant editor are handled.
		if (vwParticipant == e.getSource()) manageParticipants(e);		
	}

	@Override
	public void selectionChanged(SelectionChangedEvent e) {
		// Shows the cached person for the newly selected table row in the participant panel; an
		// empty selection leaves the panel unchanged.
		if (vwrParticipants.getViewer() == e.getSource())
			if (vwrParticipants.getSelectedObject() != null)
				vwParticipant.setPerson(hshPartPersons.get(vwrParticipants.getSelectedObject().getPersonId()));
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent arg0) {
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// rdbMyCong has no listener. When the user picks it, SWT also sends a selection event to
		// the radio being deselected, and getSelection() false there disables its input.
		if (rdbDefinedCong == e.getSource()) {
			cmbDefinedCong.setEnabled(rdbDefinedCong.getSelection());

		} else if (rdbOtherCong == e.getSource()) {
			txtOtherCong.setEnabled(rdbOtherCong.getSelection());

		} else if (btnSelectOfficiant == e.getSource()) {
			selectOfficiant();
		}
	}

	// Helper ********************************************************
	
	protected boolean askCommentOnSave() {
		// True when a field differed at collect time or participants were added or removed since
		// construction.
		return askCommentOnSave || participantsManaged; 
	}

	/**
	 * The incoming person is wrapped in a new DomParticipant whose id is the negated person id.
	 * For example, person 42 becomes participant -42, which is also the id used to select the row
	 * afterwards.
	 */
	protected void manageParticipants(BusinessObjectManagedEvent<DomPerson> e) {
		DomPerson person = e.getBusinessObject();
		if (person == null) return;
		participantsManaged = true;

		DomParticipant part;
		boolean setSource = false;
		part = new DomParticipant();
		part.setId(-person.getId());
		part.setPersonId(person.getId());
		// Copies the name and death date into the participant's own person object; the table's "+
		// " prefix for the deceased is derived from the death date.
		part.getPerson().setFirstName(person.getFirstName());
		part.getPerson().setLastName(person.getLastName());
		part.getPerson().setDeathDate(person.getDeathDate());
		switch (e.getEventType()) {
		case 1: // added
			// An add is ignored when the person id is already cached, which keeps a person from
			// being listed twice.
			if (hshPartPersons.get(part.getPersonId()) == null) {
				setSource = lstParticipants.add(part);
				hshPartPersons.put(part.getPersonId(), part.getPerson());
			}
			break;

		case 2: // removed
			// List.remove matches by equals, so the removal depends on DomParticipant.equals
			// accepting this new instance. The cache entry is dropped either way, and part is
			// nulled so no row is selected afterwards.
			setSource = lstParticipants.remove(part);
			hshPartPersons.remove(part.getPersonId());
			part = null;
			break;
		}
		// The viewer is re-fed only when the list actually changed. The panel then shows whichever
		// row is selected at that point.
		if (setSource) vwrParticipants.setSource(lstParticipants);
		if (part != null) vwrParticipants.setSelectedObject(part.getId());
		if (vwrParticipants.getSelectedObject() != null)
			vwParticipant.setPerson(hshPartPersons.get(vwrParticipants.getSelectedObject().getPersonId()));
	}

	/**
	 * Each section follows the same order: read the widget, compare with the stored value, write
	 * it into the event, and only then validate. On a failed check the event already holds the
	 * rejected value, and focus moves to the offending control.
	 */
	private boolean collectEventData() {
		if (rdbStateRegistered.getSelection()) event.setState(0);
		else if (rdbStateReady.getSelection()) event.setState(1);
		else if (rdbStateCompleted.getSelection()) event.setState(2);
		else if (rdbStateCancelled.getSelection()) event.setState(3);
		else {
			// No state radio is selected. Focus goes to the first state radio, which is then
			// explicitly kept unselected.
			GuiUtil.informationDialog(getShell(), "Err.VEventCommon.State");
			rdbStateRegistered.setFocus();
			rdbStateRegistered.setSelection(false);
			return false;
		}
		// Application Date ******************************************************************************
		Date date = dpcAppDate.getSqlDate();
		// Compared before the write so the old application date is still available.
		askCommentOnSave |= (Util.compare(event.getApplicationDate(), date) != 0);
		event.setApplicationDate(dpcAppDate.getSqlDate());
		// Rejects the case where the picker holds a date but no SQL date was produced from it.
		if ((event.getApplicationDate() == null) && (dpcAppDate.getDate() != null)) {
			GuiUtil.informationDialog(getShell(), "Err.VEventCommon.ApplicationDate");
			dpcAppDate.setFocus();
			return false;
		}
		// End Application Date **************************************************************************
		// Legimitation **********************************************************************************
		String s = Util.c(txtLegimitation.getText());
		askCommentOnSave |= (Util.compare(s, event.getLegitimation()) != 0);
		event.setLegitimation(s);
		// End Legimitation ******************************************************************************
		// Event Date ************************************************************************************
		date = dpcEventDate.getSqlDate();
		askCommentOnSave |= (Util.compare(date, event.getEventDate()) != 0);
		event.setEventDate(date);
		if ((event.getEventDate() == null) && (dpcEventDate.getDate() != null)) {
			GuiUtil.informationDialog(getShell(), "Err.VEventCommon.EventDate");
			dpcEventDate.setFocus();
			return false;
		}
		// The fuzzy date is taken only together with an exact date; without one, the previously
		// stored fuzzy value is left alone.
		if (event.getEventDate() != null){
			date = dpcEventDate.getSqlFuzzyDate();
			askCommentOnSave |= (Util.compare(date, event.getEventFuzzyDate()) != 0);
			event.setEventFuzzyDate(date);
		}
		// End Event Date ********************************************************************************
		// Event Start Time ******************************************************************************
		Time time = Util.strToSqlTime(txtEventStartTime.getText());
		askCommentOnSave |= (Util.compare(time, event.getEventStart()) != 0);
		event.setEventStart(time);
		// An empty box (null after Util.c) legitimately clears the start time; text that yields no
		// time is rejected.
		if ((event.getEventStart() == null) && (Util.c(txtEventStartTime.getText()) != null)) {
			GuiUtil.informationDialog(getShell(), "Err.VEventCommon.EventStart");
			txtEventStartTime.setFocus();
			return false;
		}
		// End Event Start Time **************************************************************************
		// Event End Time ********************************************************************************
		time = Util.strToSqlTime(txtEventEndTime.getText());
		askCommentOnSave |= (Util.compare(time, event.getEventEnd()) != 0);
		event.setEventEnd(time);
		if ((event.getEventEnd() == null) && (Util.c(txtEventEndTime.getText()) != null)) {
			GuiUtil.informationDialog(getShell(), "Err.VEventCommon.EventEnd");
			txtEventEndTime.setFocus();
			return false;
		}
		// Start must not be after end; equal times pass. For example, 10:00 to 09:30 is rejected
		// with focus on the end time.
		if ((event.getEventStart() != null) && (event.getEventEnd() != null) && (event.getEventStart().compareTo(event.getEventEnd()) > 0)) {
			GuiUtil.informationDialog(getShell(), "Err.VEventCommon.EventStart.BeforeEnd");
			txtEventEndTime.setFocus();
			return false;
		}
		// End Event End Time ****************************************************************************
		// Location **************************************************************************************
		Integer id = (vwrLocation.getSelectedObject() != null) ? vwrLocation.getSelectedObjectID() : null;
		// the entered location may have no record yet: look it up by name, otherwise create it
		event.location = cmbLocation.getText();
		// Index of the first source entry whose name equals the typed text, or -1 when none does.
		int s_id = -1;
		for(int i=0;i<vwrLocation.getSource().size();i++)
			if(vwrLocation.getSource().get(i).getName().compareTo(event.location)==0){
				s_id = i;
				break;
			}
		if(s_id!=-1 && id==null)
			id = vwrLocation.getSource().get(s_id).getId();
		if(id==null && event.location!=null && event.location.length()>0 && event.getCongregationId() != null){
			DomLocation loc = new DomLocation();
			loc.setName(event.location);
			loc.setCongregationId(event.getCongregationId());
			try {
				// If creation throws SQLException, the trace is printed and id stays null, so the
				// event is saved without a location id.
				id = MLocation.instance().create(loc);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		askCommentOnSave |= (Util.compare(id, event.getLocationId()) != 0);
		event.setLocationId(id);
		// End Location **********************************************************************************
		// Officiant *************************************************************************************
		id = (vwrOfficant.getSelectedObject() != null) ? vwrOfficant.getSelectedObjectID() : null;
		// A negative officiant id is treated the same as no officiant.
		if (id != null) if (id.intValue() < 0) id = null;
		askCommentOnSave |= (Util.compare(id, event.getOffciantId()) != 0);
		event.setOffciantId(id);
		// End Officiant *********************************************************************************
		// Scriptural Pasage *****************************************************************************
		s = Util.c(txtPassage.getText());
		askCommentOnSave |= (Util.compare(s, event.getScripturalPassage()) != 0);
		event.setScripturalPassage(Util.c(s));
		// End Scriptural Pasage *************************************************************************
		// Remark ****************************************************************************************
		s = Util.c(txtRemark.getText());
		askCommentOnSave |= (Util.compare(s, event.getComment()) != 0);
		event.setComment(s);
		// End Remark ************************************************************************************
		return true;		
	}

	/**
	 * Exactly one of the three radios decides both the congregation id and the stored congregation
	 * name. For the own and listed choices, only a change of id counts toward askCommentOnSave,
	 * not a change of name. With no radio selected, the method returns false without a dialog.
	 */
	private boolean collectCongregationData() {
		// Congregation **********************************************************************************
		String s = null;
		if(rdbMyCong.getSelection()){
			Integer cid = event.getCongregationId();
			// Uses Session.current().getCongregation() here, while load and refresh use
			// Session.congregation().
			event.setCongregationId(Session.current().getCongregation().getId());
			askCommentOnSave |= (Util.compare(cid, event.getCongregationId()) != 0);
			s = Session.current().getCongregation().getName();
		} else if (rdbDefinedCong.getSelection()) {
			if (vwrCongregation.getSelectedObject() == null) {
				GuiUtil.informationDialog(getShell(), "Err.VEventCommon.Congregation");
				cmbDefinedCong.setFocus();
				return false;
			}
			Integer cid = event.getCongregationId();
			event.setCongregationId(vwrCongregation.getSelectedObjectID());
			askCommentOnSave |= (Util.compare(cid, event.getCongregationId()) != 0);
			s = vwrCongregation.getSelectedObject().getName();
		} else if (rdbOtherCong.getSelection()) {
			s = Util.c(txtOtherCong.getText());
			if (s == null) {
				GuiUtil.informationDialog(getShell(), "Err.VEventCommon.CongregationName");
				txtOtherCong.setFocus();
				return false;
			}
			// A free-text congregation is stored with a null id, which refresh later reads back as
			// the third radio.
			event.setCongregationId(null);
			askCommentOnSave |= (Util.compare(s, event.getCongregationName()) != 0);
			event.setCongregationName(s);
		} else {
			rdbMyCong.setFocus();
			return false;
		}
		// Written for every branch that reaches this point; the free-text branch has already
		// written the same value.
		event.setCongregationName(s);
		// End Congregation ******************************************************************************
		return true;
	}

	/**
	 * Book and page are optional free text; empty input becomes whatever Util.c returns for it,
	 * and this step never fails.
	 */
	private boolean collectBookData() {
		String s = Util.c(txtBook.getText());
		askCommentOnSave |= (Util.compare(s, event.getBook()) != 0);
		event.setBook(s);
		s = Util.c(txtPage.getText());
		askCommentOnSave |= (Util.compare(s, event.getPage()) != 0);
		event.setPage(s);
		return true;
	}

	@Override
	protected void initControls() {
		// A single-column grid stacks the four groups top to bottom in the order built below.
		setLayout(new GridLayout(1, true));
		initEventControls();
		initCongControls();
		initPartControls();
		initBookControls();
	}

	private void initEventControls() {
		grpEvent = new Group(this, SWT.NONE);
		grpEvent.setText(Resources.getString("VEventCommon.grpEvent"));
		grpEvent.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Labels and inputs alternate in two columns, so each label must be created directly
		// before its control.
		grpEvent.setLayout(new GridLayout(2, false));

		Label lblNr = new Label(grpEvent, SWT.NONE);
		lblNr.setText(Resources.getString("VDonationEdit.lblDocNr"));
		lblNr.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		GuiUtil.displayAsMandatory(lblNr);
		// Read-only and filled by refresh from the document number; collect never reads it back.
		txtNr = new Text(grpEvent, SWT.BORDER | SWT.READ_ONLY);
		txtNr.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtNr.setTextLimit(240);

		Label lblEventDate = new Label(grpEvent, SWT.NONE);
		lblEventDate.setText(Resources.getString("VEventCommon.lblEventDate"));
		lblEventDate.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		dpcEventDate = new FuzzyDatePickerCombo(grpEvent, SWT.BORDER);
		dpcEventDate.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label lblEventTime = new Label(grpEvent, SWT.NONE);
		lblEventTime.setText(Resources.getString("VEventCommon.lblEventTime"));
		lblEventTime.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		Composite cmpEventTime = new Composite(grpEvent, SWT.NONE);
		cmpEventTime.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Start time, a "-" label and end time are chained left to right with 4-pixel gaps.
		cmpEventTime.setLayout(new FormLayout());
		FormData formData = new FormData();
		formData.left = new FormAttachment(0, 0);
		txtEventStartTime = new Text(cmpEventTime, SWT.BORDER);
		txtEventStartTime.setLayoutData(formData);
		formData = new FormData();
		formData.left = new FormAttachment(txtEventStartTime, 4);
		Label lblEventTimeTo = new Label(cmpEventTime, SWT.NONE);
		lblEventTimeTo.setText("-");
		lblEventTimeTo.setLayoutData(formData);
		formData = new FormData();
		formData.left = new FormAttachment(lblEventTimeTo, 4);
		txtEventEndTime = new Text(cmpEventTime, SWT.BORDER);
		txtEventEndTime.setLayoutData(formData);

		Label lblLocation = new Label(grpEvent, SWT.NONE);
		lblLocation.setText(Resources.getString("VEventCommon.lblLocation"));
		lblLocation.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		cmbLocation = new Combo(grpEvent, SWT.BORDER);
		cmbLocation.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		vwrLocation = new DomComboViewer<DomLocation>(cmbLocation);

		Label lblOfficiant = new Label(grpEvent, SWT.NONE);
		lblOfficiant.setText(Resources.getString("VEventCommon.lblOfficiant"));
		lblOfficiant.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		Composite cmpOfficiant = new Composite(grpEvent, SWT.NONE);
		cmpOfficiant.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cmpOfficiant.setLayout(new FormLayout());
		Combo cmbOfficiant = new Combo(cmpOfficiant, SWT.READ_ONLY | SWT.BORDER);
		vwrOfficant = new DomComboViewer<DomPerson>(cmbOfficiant);
		btnSelectOfficiant = new Button(cmpOfficiant, SWT.PUSH);
		btnSelectOfficiant.setText(Resources.getGenString("SelectF"));
		btnSelectOfficiant.addSelectionListener(this);
		formData = new FormData();
		// The button is pinned to the right edge, and the combo stretches from the left edge to 4
		// pixels short of the button.
		formData.right = new FormAttachment(100, 0);
		btnSelectOfficiant.setLayoutData(formData);
		formData = new FormData();
		formData.left = new FormAttachment(0,0);
		formData.top = new FormAttachment(0, 2);
		formData.right = new FormAttachment(btnSelectOfficiant, -4);
		cmbOfficiant.setLayoutData(formData);

		Label lblPassage = new Label(grpEvent, SWT.NONE);
		lblPassage.setText(Resources.getString("VEventCommon.lblPassage"));
		lblPassage.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		txtPassage = new Text(grpEvent, SWT.BORDER);
		txtPassage.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtPassage.setTextLimit(240);

		Label lblRemark = new Label(grpEvent, SWT.NONE);
		lblRemark.setText(Resources.getString("VEventCommon.lblRemark"));
		lblRemark.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_BEGINNING));
		txtRemark = new Text(grpEvent, SWT.BORDER | SWT.MULTI);
		txtRemark.setLayoutData(new GridData(GridData.FILL_BOTH));
		txtRemark.setTextLimit(240);

		Label lblAppDate = new Label(grpEvent, SWT.NONE);
		lblAppDate.setText(Resources.getString("VEventCommon.lblAppDate"));
		lblAppDate.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		dpcAppDate = new DatePickerCombo(grpEvent, SWT.BORDER);
		dpcAppDate.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label lblLegimitation = new Label(grpEvent, SWT.NONE);
		lblLegimitation.setText(Resources.getString("VEventCommon.lblLegimitation"));
		lblLegimitation.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		txtLegimitation = new Text(grpEvent, SWT.BORDER);
		txtLegimitation.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtLegimitation.setTextLimit(240);

		initStateControls();
	}

	/**
	 * Two columns with empty filler labels give the rows Registered, Ready, and Completed beside
	 * Cancelled. The captions use the type-independent names until setEventType replaces them.
	 */
	private void initStateControls() {
		Label lblState = new Label(grpEvent, SWT.NONE);
		lblState.setText(Resources.getString("VEventCommon.lblState"));
		lblState.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_BEGINNING));
		GuiUtil.displayAsMandatory(lblState);

		Composite cmpState = new Composite(grpEvent, SWT.NONE);
		cmpState.setLayout(new GridLayout(2, false));
		cmpState.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_BEGINNING));
		rdbStateRegistered = new Button(cmpState, SWT.RADIO);
		rdbStateRegistered.setText(DomEventState.nameOf(Integer.valueOf(0)));
		rdbStateRegistered.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		new Label(cmpState, SWT.NONE);
		rdbStateReady = new Button(cmpState, SWT.RADIO);
		rdbStateReady.setText(DomEventState.nameOf(Integer.valueOf(1)));
		rdbStateReady.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		new Label(cmpState, SWT.NONE);
		rdbStateCompleted = new Button(cmpState, SWT.RADIO);
		rdbStateCompleted.setText(DomEventState.nameOf(Integer.valueOf(2)));
		rdbStateCompleted.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		rdbStateCancelled = new Button(cmpState, SWT.RADIO);
		rdbStateCancelled.setText(DomEventState.nameOf(Integer.valueOf(3)));
		rdbStateCancelled.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
	}
	
	private void initCongControls() {
		Group grpCongregation = new Group(this, SWT.NONE);
		grpCongregation.setText(Resources.getString("VEventCommon.grpCongregation"));
		grpCongregation.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Three equal columns: the three radios form the first row, and below them come a blank
		// cell, the listed-congregation combo and the free-text box. Both inputs start disabled to
		// match the preselected own-congregation radio.
		grpCongregation.setLayout(new GridLayout(3, true));
		GuiUtil.displayAsMandatory(grpCongregation);
		
		rdbMyCong = new Button(grpCongregation, SWT.RADIO);
		rdbMyCong.setText(Resources.getString("VEventCommon.rdbMyCong"));
		rdbMyCong.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		rdbMyCong.setSelection(true);

		rdbDefinedCong = new Button(grpCongregation, SWT.RADIO);
		rdbDefinedCong.setText(Resources.getString("VEventCommon.rdbDefinedCong"));
		rdbDefinedCong.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		rdbDefinedCong.addSelectionListener(this);

		rdbOtherCong = new Button(grpCongregation, SWT.RADIO);
		rdbOtherCong.setText(Resources.getString("VEventCommon.rdbOtherCong"));
		rdbOtherCong.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		rdbOtherCong.addSelectionListener(this);

		new Label(grpCongregation, SWT.NONE);
		cmbDefinedCong = new Combo(grpCongregation, SWT.READ_ONLY | SWT.BORDER);
		cmbDefinedCong.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cmbDefinedCong.setEnabled(false);
		vwrCongregation = new DomComboViewer<DomCongregation>(cmbDefinedCong);

		txtOtherCong = new Text(grpCongregation, SWT.BORDER);
		txtOtherCong.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtOtherCong.setEnabled(false);
		txtOtherCong.setTextLimit(240);
	}
	
	private void initPartControls() {
		Group grpParticipant = new Group(this, SWT.NONE);
		grpParticipant.setText(Resources.getString("VEventCommon.grpParticipant"));
		grpParticipant.setLayoutData(new GridData(GridData.FILL_BOTH));
		grpParticipant.setLayout(new GridLayout(1, false));

		vwParticipant = new VPersonData(grpParticipant, false, false, 1);
		vwParticipant.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Add and remove events from this panel reach businessObjectManaged and from there
		// manageParticipants.
		vwParticipant.addBusinessObjectListener(this);

		tblParticipants = new TableEx(grpParticipant, SWT.BORDER | SWT.FULL_SELECTION);
		tblParticipants.setHeaderVisible(true);
		tblParticipants.setLayoutData(new GridData(GridData.FILL_BOTH));
		tblParticipants.setLinesVisible(true);
		TableColumn colPartName = new TableColumn(tblParticipants.getTable(), SWT.NONE);
		colPartName.setText(Resources.getString("VEventCommon.colPartName"));
		TableColumn colPartRole = new TableColumn(tblParticipants.getTable(), SWT.NONE);
		colPartRole.setText(Resources.getString("VEventCommon.colPartRole"));
		vwrParticipants = new DomTableViewer<DomParticipant>(tblParticipants.getTable(), getParticipantsLabelProvider());
		vwrParticipants.packColumns();
		vwrParticipants.getViewer().addSelectionChangedListener(this);

		// Role editor bound to the selected row: reading its value writes the chosen role id
		// straight into the selected participant, and setting it ignores the value passed in and
		// loads that participant's current role. Both assume a row is selected.
		vwrPartRoles = new DomComboCellEditor<DomRole>(tblParticipants.getTable()) {
			@Override
			protected Object doGetValue() {
				Integer result = (Integer)super.doGetValue();
				((DomParticipant)vwrParticipants.getSelectedObject()).setRoleId(result);
				return result;
			}
			@Override
			protected void doSetValue(Object value) {
				value = ((DomParticipant)vwrParticipants.getSelectedObject()).getRoleId();
				super.doSetValue(value);
			}
		};

		// Only the role column (index 1) is editable; the person column has no editor.
		CellEditor[] partCellEditors = new CellEditor[2];
		partCellEditors[0] = null;
		partCellEditors[1] = vwrPartRoles;

		TableViewer vwr = (TableViewer)vwrParticipants.getViewer();
		// The property names map the two columns in the same order as the cell editors.
		vwr.setColumnProperties(new String[] {"person_id", "role_id" });
		vwr.setCellEditors(partCellEditors);
	}
	
	private void initBookControls() {
		Group grpBook = new Group(this, SWT.NONE);
		grpBook.setText(Resources.getString("VEventCommon.grpBook"));
		grpBook.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		grpBook.setLayout(new GridLayout(4, false));

		Label lblBook = new Label(grpBook, SWT.NONE);
		lblBook.setText(Resources.getString("VEventCommon.lblBook"));
		lblBook.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		txtBook = new Text(grpBook, SWT.BORDER);
		txtBook.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtBook.setTextLimit(240);

		Label lblPage = new Label(grpBook, SWT.NONE);
		lblPage.setText(Resources.getString("VEventCommon.lblPage"));
		lblPage.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		txtPage = new Text(grpBook, SWT.BORDER);
		txtPage.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtPage.setTextLimit(240);
	}

	private ITableLabelProvider getParticipantsLabelProvider() {
		return new DomLabelProvider<BusinessObject>() {
			@Override
			public String getColumnText(Object element, int columnIndex) {
				if (element == null) return "";
				DomParticipant part = (DomParticipant)element;
				switch (columnIndex) {
				case 0: // Person
					// Deceased persons, those with a death date, are prefixed with "+ ". The
					// person is looked up through the cache rather than through the participant
					// itself.
					return (hshPartPersons.get(part.getPersonId()).getDeathDate() != null ? "+ " : "") + hshPartPersons.get(part.getPersonId()).toString();
				case 1: // Role
					// The role text comes from the role editor's own viewer, so it depends on the
					// roles loaded by load and set in refresh.
					return vwrPartRoles.getViewer().getTextOf(part.getRoleId());
				}
				return "";
			}
		};
	}
	
	/**
	 * The selection sequence is created on first use and reused afterwards. Only a completed
	 * sequence with a chosen person changes the officiant. An absent person is appended
	 * (membership checked with equals) before being selected by id.
	 */
	private void selectOfficiant() {
		if (seqSelectOfficiant == null) seqSelectOfficiant = new SeqSelectOfficiant(getShell());
		if (Sequence.execSequence(seqSelectOfficiant) == Sequence.SeqResult.SeqCompleted) {
			officiant = seqSelectOfficiant.getPerson();
			if (officiant != null) {
				if (!lstOfficant.contains(officiant)) {
					lstOfficant.add(officiant);
					vwrOfficant.setSource(lstOfficant);
				}
				vwrOfficant.setSelectedObject(officiant.getId());
			}
		}
	}

}
