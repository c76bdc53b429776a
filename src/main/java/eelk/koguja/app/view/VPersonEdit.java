/*
 * Edits a single person record in a two-column SWT form. The form covers names, code, sex, dates,
 * lookups, contacts, addresses, attributes and the four church events (baptism, confirmation,
 * wedding, funeral). load reads the record and the lookup lists through the DAO classes and keeps
 * snapshot copies. refresh pushes those values into the widgets. collect validates the widgets and
 * writes them back into the working fields. save persists everything and uses the snapshots to
 * skip an unchanged person row. refresh depends on the lists that load fills, and save depends on
 * the person object that collect builds.
 */
package eelk.koguja.app.view;

import eelk.koguja.app.dao.dao.MPersonSwt;
import eelk.koguja.app.gui.DatePickerCombo;
import eelk.koguja.app.gui.FuzzyDatePickerCombo;
import eelk.koguja.app.gui.TableEx;
import eelk.koguja.app.seq.SeqPersonBaptismSearch;
import eelk.koguja.app.seq.SeqPersonConfSearch;
import eelk.koguja.app.seq.SeqPersonFuneralSearch;
import eelk.koguja.app.seq.SeqPersonWeddingSearch;
import eelk.koguja.app.seq.Sequence;
import eelk.koguja.app.util.util.GuiUtil;
import eelk.koguja.app.util.util.ImageFactory;
import eelk.koguja.app.viewer.DomComboViewer;
import eelk.koguja.app.viewer.DomLabelProvider;
import eelk.koguja.app.viewer.DomTableViewer;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.dao.MAttribute;
import eelk.koguja.lib.dao.MBaptism;
import eelk.koguja.lib.dao.MCitizenship;
import eelk.koguja.lib.dao.MConfirmation;
import eelk.koguja.lib.dao.MCongregation;
import eelk.koguja.lib.dao.MFuneral;
import eelk.koguja.lib.dao.MNationality;
import eelk.koguja.lib.dao.MReligion;
import eelk.koguja.lib.dao.MWedding;
import eelk.koguja.lib.model.DomAddress;
import eelk.koguja.lib.model.DomAttribute;
import eelk.koguja.lib.model.DomBaptism;
import eelk.koguja.lib.model.DomCitizenship;
import eelk.koguja.lib.model.DomConfirmation;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomFuneral;
import eelk.koguja.lib.model.DomNationality;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomPersonAddress;
import eelk.koguja.lib.model.DomReligion;
import eelk.koguja.lib.model.DomWedding;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.util.PersonCode;
import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.Util;

import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

/**
 * Kartoteki infopaneel
 *
 */
public class VPersonEdit extends VEdit implements ModifyListener, SelectionListener, FocusListener {

	/**
	 * Working copy of the person. load fills it for an existing record and collect creates it for
	 * a new one; collect writes widget values into it and save persists it.
	 */
	private DomPerson person;
	/**
	 * Citizenship and congregation are held outside the person object because they are read and
	 * written through their own DAO calls (getCitizenshipId/setCitizenship,
	 * getCongregation/setCongregation).
	 */
	private Integer citizenship_id;
	private Integer congregation_id;
	/**
	 * Attributes ticked for this person. The checkbox cell editor adds and removes entries here
	 * directly, and the label provider draws the check image from membership in this list.
	 */
	private List<DomAttribute> checkedAttributes;

	/**
	 * Snapshots compared by hasChanged and save to tell what the user edited. They are taken in
	 * load for an existing record, except the address snapshot, which is taken on the first
	 * refresh.
	 */
	private DomPerson loadedPerson;
	private Integer loadedCitizenship_id;
	private Integer loadedCongregation_id;
	private List<DomPersonAddress> loadedAddresses;
	private List<DomAttribute> loadedCheckedAttributes;

	/**
	 * Each of the four events has a search sequence created on first search, the event record
	 * found by it or loaded from the database, and a flag telling save to create the record rather
	 * than modify it.
	 */
	private SeqPersonBaptismSearch seqPersonBaptismSearch;
	private DomBaptism personBaptism = null;
	private boolean isNewBaptism = false;
	private SeqPersonConfSearch seqPersonConfSearch;
	private DomConfirmation personConf = null;
	private boolean isNewConf = false;
	private SeqPersonFuneralSearch seqPersonFuneralSearch;
	private DomFuneral personFuneral = null;
	private boolean isNewFuneral = false;
	private SeqPersonWeddingSearch seqPersonWeddingSearch;
	private DomWedding personWedding = null;
	private boolean isNewWedding = false;

	/**
	 * Lookup lists for the combos. load inserts an empty placeholder at index 0 of the first four,
	 * so the first real entry is at index 1.
	 */
	private List<DomNationality> lstNationalities;
	private List<DomCitizenship> lstCitizenships;
	private List<DomReligion> lstReligions;
	private List<DomCongregation> lstCongregations;
	private List<DomAttribute> lstAttributes;

	private DomComboViewer<DomNationality> vwrNationality;
	private DomComboViewer<DomCitizenship> vwrCitizenships;
	private DomComboViewer<DomReligion> vwrReligion;
	private DomComboViewer<DomCongregation> vwrCongregations;
	private DomTableViewer<DomAttribute> vwrAttributes;

	private Composite cmpLeftPanel;
	private Composite cmpRightPanel;

	private Text txtFirstName;
	private Text txtName;
	private Text txtPersonCode;
	private Button rdbMale;
	private Button rdbFemale;
	private Combo cmbMaritalStatus;
	private Text txtMaidenName;
	/**
	 * The fuzzy pickers carry both a date and a fuzzy end date, and refresh and collect move both
	 * to and from the person.
	 */
	private FuzzyDatePickerCombo dpcDateOfBirth;
	private DateTime dtDateOfBirth;
	private FuzzyDatePickerCombo dpcDateOfDeath;
	private Text txtPlaceOfBirth;

	/**
	 * Each event date picker is paired with a search button. The matching refreshSearch method
	 * enables or disables the pair.
	 */
	private DatePickerCombo dpcBaptismDate;
	private Button btnSearchBaptism;
	private DatePickerCombo dpcConfDate;
	private Button btnSearchConf;
	private DatePickerCombo dpcWedDate;
	private Button btnSearchWed;
	private DatePickerCombo dpcFuneralDate;
	private Button btnSearchFuneral;

	private Text txtPhone;
	private Text txtEmail;
	private Text txtLink;
	private VAddressList vwAddresses;
	private Text txtNotes;
	private Text txtProfession;
	private Combo cmbCongregation;
	private Text txtMemberCard;
	private Text txtBook;
	private Text txtPage;
	private TableEx tblAttributes;

	public VPersonEdit(Composite parent) {
		this(parent, SWT.NONE);
	}

	public VPersonEdit(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * @return the "person" member
	 */
	public DomPerson getPerson() {
		return person;
	}

	/**
	 * Unwraps the plain address from each person-address entry the address view currently holds
	 * into a new list. This needs the view's list to be non-null, which holds once refresh has
	 * populated it.
	 */
	public List<DomAddress> getPersonAddresses() {
		List<DomAddress> result = new ArrayList<DomAddress>();
		for(int i = 0; i < vwAddresses.getAddressList().size(); i++) {
			result.add(vwAddresses.getAddressList().get(i).getAddress());
		}

		return result;
	}

	/**
	 * @return true if the person object has changed
	 */
	public boolean hasPersonChanged() {
		// Looks only at the person object's own fields against the snapshot; hasChanged
		// additionally covers citizenship, congregation, attributes and addresses.
		return !person.hasEqualFields(loadedPerson);
	}

	/**
	 * Any single difference makes this true. For example, congregation loaded as 5 and now 7 gives
	 * a non-zero compare. The working values reflect the widgets only after collect has run.
	 */
	public boolean hasChanged() {
		return !person.hasEqualFields(loadedPerson)
				|| Util.compare(loadedCitizenship_id, citizenship_id) != 0
				|| Util.compare(loadedCongregation_id, congregation_id) != 0
				|| !loadedCheckedAttributes.equals(checkedAttributes)
				|| !loadedAddresses.equals(vwAddresses.getAddressList());
	}

	@Override
	public void load(IProgressMonitor monitor) throws SQLException, ObjectNotFound {
		// The ten units of work are reported as 4 for the person's own data, then 1 for each of
		// the six lookups after it.
		monitor.beginTask(Resources.getMsgString("Load.Loading"), 10);

		// A non-null id means an existing person. The record and its related data are read, and
		// copies are kept for later comparison. Without an id the form is in add mode with an
		// empty attribute list, and person stays null until collect creates it.
		if(getObjectID() != null) {
			setMode(ISave.SaveMode.SaveUpdate);
			person = MPersonSwt.instance().get(getObjectID());
			// The snapshot is a separate DomPerson built from the working copy, so hasChanged can
			// compare the two later.
			loadedPerson = new DomPerson(person);
			citizenship_id = MPersonSwt.instance().getCitizenshipId(getObjectID());
			loadedCitizenship_id = citizenship_id;
			congregation_id = MPersonSwt.instance().getCongregation(getObjectID());
			loadedCongregation_id = congregation_id;
			vwAddresses.setObjectID(getObjectID());
			checkedAttributes = MPersonSwt.getAttributes(getObjectID());
			// A new list, so ticking attributes later alters only checkedAttributes and not this
			// snapshot.
			loadedCheckedAttributes = new ArrayList<DomAttribute>(checkedAttributes);
			// When an event lookup yields null, the matching refreshSearch method leaves that date
			// picker editable; a found event locks the picker to the event's date.
			personBaptism = MBaptism.getBaptismForPerson(getObjectID().intValue());
			personConf = MConfirmation.getConfirmationForPerson(getObjectID().intValue());
			personWedding = MWedding.getWeddingForPerson(getObjectID().intValue());
			personFuneral = MFuneral.getFuneralForPerson(getObjectID().intValue());
		} else {
			setMode(ISave.SaveMode.SaveAdd);
			checkedAttributes = new ArrayList<DomAttribute>();
		}
		monitor.worked(4);

		lstNationalities = MNationality.listNationalities();
		// Placeholder at index 0 gives the combo an empty entry; refresh picks index 1 as the
		// default for a new person, so each list needs at least one real entry.
		lstNationalities.add(0, new DomNationality());
		monitor.worked(1);

		lstCitizenships = MCitizenship.listCitizenships();
		lstCitizenships.add(0, new DomCitizenship());
		monitor.worked(1);

		lstReligions = MReligion.listNamesOfReligions();
		lstReligions.add(0, new DomReligion());
		monitor.worked(1);

		// Congregations are listed with the current session congregation's id as the second
		// argument.
		lstCongregations = MCongregation.listCongregations(null, Session.congregation().getId());
		lstCongregations.add(0, new DomCongregation());
		monitor.worked(1);

		// The id is handed to the address view again here, so in add mode the view receives a null
		// id before it loads.
		vwAddresses.setObjectID(getObjectID());
		vwAddresses.load(monitor);
		monitor.worked(1);

		// Attributes get no placeholder because they fill a checkbox table, not a combo.
		lstAttributes = MAttribute.listAttributes();
		monitor.worked(1);
		monitor.done();
	}

	@Override
	public void refresh() {
		// Binds the lists filled by load, so load must have completed first.
		vwrNationality.setSource(lstNationalities);
		vwrCitizenships.setSource(lstCitizenships);
		vwrReligion.setSource(lstReligions);
		vwrCongregations.setSource(lstCongregations);
		vwrAttributes.setSource(lstAttributes);
		vwrAttributes.sort(0);

		// A null address list means the view has not been refreshed before. The snapshot is
		// therefore built only on this first refresh, each entry wrapped in a new
		// DomPersonAddress, and later refreshes keep the original snapshot.
		if(vwAddresses.getAddressList() == null) {
			vwAddresses.refresh();
			loadedAddresses = new ArrayList<DomPersonAddress>();
			for(DomPersonAddress address : vwAddresses.getAddressList()) {
				loadedAddresses.add(new DomPersonAddress(address));
			}
		} else {
			vwAddresses.refresh();
		}

		if(person != null) {
			txtFirstName.setText(Util.d(person.getFirstName()));
			txtName.setText(Util.d(person.getLastName()));
			txtMaidenName.setText(Util.d(person.getMaidenName()));
			txtPersonCode.setText(Util.d(person.getCode()));
			// Sex is stored as 0 for male and 1 for female, as collect writes it. Any other value
			// leaves both radios unselected.
			rdbMale.setSelection(person.getSex() == 0);
			rdbFemale.setSelection(person.getSex() == 1);
			// Stored marital status is shifted by one because combo index 0 is the unset entry.
			// For example, stored 1 shows index 2, and null shows index 0. collect subtracts the
			// one again.
			cmbMaritalStatus.select(person.getMaritalStatus() == null?0:person.getMaritalStatus() + 1);
			// Must follow the radio updates so the maiden name field is disabled and cleared when
			// male is selected.
			updateMaidenName();
			dpcDateOfBirth.setDate(person.getBirthDate());
			dpcDateOfBirth.setFuzzyDate(person.getBirthDateFuzzyEnd());
			dpcDateOfDeath.setDate(person.getDeathDate());
			dpcDateOfDeath.setFuzzyDate(person.getDeathDateFuzzyEnd());
			txtPlaceOfBirth.setText(Util.d(person.getBirthPlace()));

			// Selections are set only when an id is stored; otherwise the combo keeps its current
			// entry.
			if(person.getNationalityId() != null)
				vwrNationality.setSelectedObject(person.getNationalityId());
			if(citizenship_id != null)
				vwrCitizenships.setSelectedObject(citizenship_id);
			if(person.getReligionId() != null)
				vwrReligion.setSelectedObject(person.getReligionId());
			txtMemberCard.setText(Util.d(person.getMembercard()));
			txtProfession.setText(Util.d(person.getProfession()));

			txtEmail.setText(Util.d(person.getEmail()));
			txtLink.setText(Util.d(person.getLink()));
			txtPhone.setText(Util.d(person.getPhone()));
			txtNotes.setText(Util.d(person.getComment()));
			txtBook.setText(Util.d(person.getBook()));
			txtPage.setText(Util.d(person.getPage()));

			if(congregation_id != null)
				vwrCongregations.setSelectedObject(congregation_id);

			// The address view receives the congregation id; widgetSelected sends it again
			// whenever the congregation combo changes.
			vwAddresses.setPrefillCong(congregation_id);
		} else {
			// New person: each combo defaults to index 1, the first real entry after the
			// placeholder, and the congregation defaults to the session's own.
			vwrNationality.setSelectedObject(lstNationalities.get(1).getId());
			vwrCitizenships.setSelectedObject(lstCitizenships.get(1).getId());
			vwrReligion.setSelectedObject(lstReligions.get(1).getId());
			vwrCongregations.setSelectedObject(Session.congregation().getId());
		}

		// Runs last because the wedding button depends on the sex radios and the funeral button on
		// the death date, both set above.
		refreshSearchBaptism();
		refreshSearchConfirmation();
		refreshSearchWed();
		refreshSearchFuneral();
	}

	/**
	 * The listener is detached while updating so setDate does not re-enter this method through
	 * modifyText. Search is possible only with a date entered and no baptism linked. A linked
	 * baptism disables the picker and shows its date.
	 */
	private void refreshSearchBaptism() {
		dpcBaptismDate.removeModifyListener(this);
		boolean enabled = dpcBaptismDate.getDate() != null;
		enabled &= personBaptism == null;
		btnSearchBaptism.setEnabled(enabled);
		dpcBaptismDate.setEnabled(personBaptism == null);
		if(personBaptism != null)  dpcBaptismDate.setDate(personBaptism.getEventDate());
		dpcBaptismDate.addModifyListener(this);
	}

	private void refreshSearchConfirmation() {
		dpcConfDate.removeModifyListener(this);
		boolean enabled = dpcConfDate.getDate() != null;
		enabled &= personConf == null;
		btnSearchConf.setEnabled(enabled);
		dpcConfDate.setEnabled(personConf == null);
		if(personConf != null)  dpcConfDate.setDate(personConf.getEventDate());
		dpcConfDate.addModifyListener(this);
	}

	/**
	 * Funeral search also needs a death date; findFuneral compares the funeral date against it.
	 */
	private void refreshSearchFuneral() {
		dpcFuneralDate.removeModifyListener(this);
		boolean enabled = dpcDateOfDeath.getDate() != null;
		enabled &= dpcFuneralDate.getDate() != null;
		enabled &= personFuneral == null;
		btnSearchFuneral.setEnabled(enabled);
		dpcFuneralDate.setEnabled(personFuneral == null);
		if(personFuneral != null)  dpcFuneralDate.setDate(personFuneral.getEventDate());
		dpcFuneralDate.addModifyListener(this);
	}

	/**
	 * Wedding search also needs a sex chosen, because save uses it to place the person as groom or
	 * bride.
	 */
	private void refreshSearchWed() {
		dpcWedDate.removeModifyListener(this);
		boolean enabled = (rdbMale.getSelection() || rdbFemale.getSelection());
		enabled &= dpcWedDate.getDate() != null;
		enabled &= (personWedding == null);
		btnSearchWed.setEnabled(enabled);
		dpcWedDate.setEnabled(personWedding == null);

		if(personWedding != null)
			dpcWedDate.setDate(personWedding.getEventDate());

		dpcWedDate.addModifyListener(this);
	}

	@Override
	public boolean save(IProgressMonitor monitor) throws SQLException {
		// Nine units: one per step below.
		monitor.beginTask(Resources.getMsgString("Save.Saving"), 9);

		// Add mode stores the id returned by create in objectID. Update mode writes the person row
		// only when its fields or the address list differ from the snapshots. For example, if only
		// an attribute was ticked, modify is skipped.
		if(getMode().equals(ISave.SaveMode.SaveAdd)) {
			objectID = MPersonSwt.instance().create(person);
		} else if(!person.hasEqualFields(loadedPerson) || !loadedAddresses.equals(vwAddresses.getAddressList())) {
			MPersonSwt.instance().modify(person);
		}
		monitor.worked(1);

		// Citizenship, congregation, addresses and attributes are written on every save, changed
		// or not.
		MPersonSwt.instance().setCitizenship(objectID, citizenship_id);
		monitor.worked(1);

		MPersonSwt.instance().setCongregation(objectID, congregation_id);
		monitor.worked(1);

		MPersonSwt.setPersonAddresses(getObjectID(), vwAddresses.getAddressList());
		monitor.worked(1);

		MPersonSwt.setAttributes(getObjectID(), checkedAttributes);
		monitor.worked(1);

		// An event is written only when a search sequence ran in this form and left a record. The
		// record is tied to the person's id and then created or modified as the sequence reported.
		if(personBaptism != null && seqPersonBaptismSearch != null) {
			personBaptism.setPersonId(getPerson().getId());
			if(isNewBaptism)
				MBaptism.instance().create(personBaptism);
			else
				MBaptism.instance().modify(personBaptism);
		}
		monitor.worked(1);

		if(personConf != null && seqPersonConfSearch != null) {
			personConf.setPersonId(getPerson().getId());
			if(isNewConf)
				MConfirmation.instance().create(personConf);
			else
				MConfirmation.instance().modify(personConf);
		}
		monitor.worked(1);

		if(personFuneral != null && seqPersonFuneralSearch != null) {
			personFuneral.setPersonId(getPerson().getId());
			if(isNewFuneral)
				MFuneral.instance().create(personFuneral);
			else
				MFuneral.instance().modify(personFuneral);
		}
		monitor.worked(1);

		// Sex 0 puts the person in the groom role, anything else in the bride role, and copies the
		// person's birth date into that role.
		if(personWedding != null && seqPersonWeddingSearch != null) {
			if(getPerson().getSex() == 0) {
				personWedding.setGroomId(getPerson().getId());
				personWedding.setGroomBirthdate(person.getBirthDate());
			} else {
				personWedding.setBrideId(getPerson().getId());
				personWedding.setBrideBirthdate(person.getBirthDate());
			}
			if(isNewWedding)
				MWedding.createForPerson(personWedding);
			else
				MWedding.modifyForPerson(personWedding);
		}
		monitor.worked(1);

		monitor.done();
		// A non-negative id counts as success. The form then switches to update mode, so the next
		// save modifies instead of creating.
		if(objectID.intValue() >= 0)
			setMode(ISave.SaveMode.SaveUpdate);

		return objectID.intValue() >= 0;
	}

	@Override
	public boolean collect() {
		if(person == null)
			person = new DomPerson();

		// Util.c giving null counts as an empty name.
		if(Util.c(txtFirstName.getText()) == null) {
			GuiUtil.informationDialog(getShell(), "Err.VPersonEdit.FirstName");
			txtFirstName.setFocus();
			return false;
		} else
			person.setFirstName(txtFirstName.getText());

		if(Util.c(txtName.getText()) == null) {
			GuiUtil.informationDialog(getShell(), "Err.VPersonEdit.LastName");
			txtName.setFocus();
			return false;
		} else
			person.setLastName(txtName.getText());

		person.setMaidenName(Util.c(txtMaidenName.getText()));

		// A missing code blocks only in add mode, and only if the user declines the prompt. An
		// invalid code passes without asking if it equals the stored code; otherwise the user must
		// confirm it.
		String code = Util.c(txtPersonCode.getText());
		if(code == null) {
			if(getMode().equals(ISave.SaveMode.SaveAdd) && !GuiUtil.confirmationDialog(getShell(), "Err.VPersonEdit.Code.Missing")) {
				txtPersonCode.setFocus();
				return false;
			}
		} else if(!PersonCode.isCorrect(code) && !code.equals(person.getCode())) {
			if(!GuiUtil.confirmationDialog(getShell(), "Err.VPersonEdit.Code.Incorrect")) {
				txtPersonCode.setFocus();
				return false;
			}
		}

		person.setCode(Util.c(txtPersonCode.getText()));

		if(!rdbMale.getSelection() && !rdbFemale.getSelection()) {
			GuiUtil.informationDialog(getShell(), "Err.VPersonEdit.Sex");
			rdbMale.setFocus();
			rdbMale.setSelection(false);
			return false;
		} else
			person.setSex(rdbMale.getSelection() ? 0 : 1);

		// A birth date is required and must be strictly before the current moment, so one equal to
		// or after now is rejected.
		Date birthDate = dpcDateOfBirth.getSqlDate();

		if(birthDate == null) {
			GuiUtil.informationDialog(getShell(), "Err.VPersonEdit.BirthDate");
			if(dpcDateOfBirth != null)
				dpcDateOfBirth.setFocus();
			return false;
		} else if(!birthDate.before(Calendar.getInstance().getTime())) {
			GuiUtil.informationDialog(getShell(), "Err.VPersonEdit.BirthDate.Future");
			if(dpcDateOfBirth != null)
				dpcDateOfBirth.setFocus();
			return false;
		} else {
			person.setBirthDate(birthDate);
		}
		if(person.getBirthDate() != null) {
			person.setBirthDateFuzzyEnd(dpcDateOfBirth.getSqlFuzzyDate());
		}

		Date deathDate = dpcDateOfDeath.getSqlDate();

		// The death date is optional. If present it may be neither before the birth date nor after
		// now, and both cases use the same message key.
		if(deathDate != null &&
				(deathDate.before(birthDate) || deathDate.after(Calendar.getInstance().getTime()))) {
			GuiUtil.informationDialog(getShell(), "Err.VPersonEdit.DeathDate.Future");
			dpcDateOfDeath.setFocus();
			return false;
		} else {
			person.setDeathDate(deathDate);
		}
		if(person.getDeathDate() != null) {
			person.setDeathDateFuzzyEnd(dpcDateOfDeath.getSqlFuzzyDate());
		}

		person.setBirthPlace(Util.c(txtPlaceOfBirth.getText()));

		// The death date is read again from the picker. If the picker reports a date but yields no
		// SQL date, the entry is treated as invalid.
		person.setDeathDate(dpcDateOfDeath.getSqlDate());
		if(person.getDeathDate() == null && dpcDateOfDeath.getDate() != null) {
			GuiUtil.informationDialog(getShell(), "Err.VPersonEdit.DeathDate");
			dpcDateOfDeath.setFocus();
			return false;
		}

		person.setMembercard(Util.c(txtMemberCard.getText()));

		// Reverses the shift in refresh: index 0 becomes null, and index 3 becomes stored value 2.
		person.setMaritalStatus(cmbMaritalStatus.getSelectionIndex() == 0 ?
				null : cmbMaritalStatus.getSelectionIndex() - 1);

		person.setProfession(Util.c(txtProfession.getText()));
		person.setEmail(Util.c(txtEmail.getText()));
		person.setLink(Util.c(txtLink.getText()));
		person.setPhone(Util.c(txtPhone.getText()));

		// No selection or a selected id of -1 is stored as null, and the same rule holds for the
		// other three combos.
		if(vwrCitizenships.getSelectedObject() == null
				|| vwrCitizenships.getSelectedObjectID() == -1) {
			citizenship_id = null;
		} else {
			citizenship_id = vwrCitizenships.getSelectedObjectID();
		}

		if(vwrNationality.getSelectedObject() == null
				|| vwrNationality.getSelectedObjectID() == -1) {
			person.setNationalityId(null);
		} else {
			person.setNationalityId(vwrNationality.getSelectedObjectID());
		}

		if(vwrReligion.getSelectedObject() == null
				|| vwrReligion.getSelectedObjectID() == -1) {
			person.setReligionId(null);
		} else {
			person.setReligionId(vwrReligion.getSelectedObjectID());
		}

		person.setComment(Util.c(txtNotes.getText()));
		person.setBook(Util.c(txtBook.getText()));
		person.setPage(Util.c(txtPage.getText()));

		// Congregation goes into its own field, not onto person, because save writes it through a
		// separate call.
		if(vwrCongregations.getSelectedObject() == null
				|| vwrCongregations.getSelectedObjectID() == -1) {
			congregation_id = null;
		} else {
			congregation_id = vwrCongregations.getSelectedObjectID();
		}

		return true;
	}

	@Override
	public void focusGained(FocusEvent e) {
		if(txtMaidenName == e.getSource()
				&& Util.c(txtMaidenName.getText()) == null) {
			txtMaidenName.setText(txtName.getText());
		}
	}

	@Override
	public void focusLost(FocusEvent e) {
	}

	@Override
	public void modifyText(ModifyEvent e) {
		if(txtPersonCode == e.getSource()) {
			updateSex(PersonCode.getSex(txtPersonCode.getText()));
			updateBirthDate();
		} else if(txtFirstName == e.getSource() || txtName == e.getSource())
			updateCaption();
		else if(dpcDateOfDeath == e.getSource())
			refreshSearchFuneral();
		else if(dpcBaptismDate == e.getSource())
			refreshSearchBaptism();
		else if(dpcConfDate == e.getSource())
			refreshSearchConfirmation();
		else if(dpcWedDate == e.getSource())
			refreshSearchWed();
		else if(dpcFuneralDate == e.getSource())
			refreshSearchFuneral();
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		if(btnSearchBaptism == e.getSource())
			findBaptism();
		else if(btnSearchConf == e.getSource())
			findConfirmation();
		else if(btnSearchFuneral == e.getSource())
			findFuneral();
		else if(btnSearchWed == e.getSource())
			findWedding();
		else if(rdbMale == e.getSource() || rdbFemale == e.getSource()) {
			refreshSearchWed();
			updateMaidenName();
		} else if(cmbCongregation == e.getSource())
			vwAddresses.setPrefillCong(vwrCongregations.getSelectedObject() == null ?
					null : vwrCongregations.getSelectedObjectID());
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	/**
	 * Builds a fresh DomPerson from the current widgets rather than from person, so searches see
	 * unsaved edits. The id is copied only if a person exists, and sex becomes 1 whenever male is
	 * not selected.
	 */
	private DomPerson getDataForEvents() {
		DomPerson result = new DomPerson();
		if(getPerson() != null) {
			result.setId(getPerson().getId());
		}

		result.setFirstName(Util.c(txtFirstName.getText()));
		result.setLastName(Util.c(txtName.getText()));
		result.setBirthDate(dpcDateOfBirth.getSqlDate());
		result.setCode(Util.c(txtPersonCode.getText()));
		result.setDeathDate(dpcDateOfDeath.getSqlDate());
		result.setSex(rdbMale.getSelection()?0:1);

		return result;
	}

	/**
	 * The pattern all four find methods share: require a date, create the sequence once and reuse
	 * it, pass the widget snapshot and the date, and run it. On completion the event is kept and
	 * its picker locked. On cancel the date text is cleared, and other results change nothing.
	 */
	private void findBaptism() {
		Date eventDate = dpcBaptismDate.getSqlDate();
		if(eventDate == null) {
			GuiUtil.informationDialog(getShell(), "Err.VPersonEdit.BaptizedDate");
			dpcBaptismDate.setFocus();
			return;
		}

		if(seqPersonBaptismSearch == null) {
			seqPersonBaptismSearch = new SeqPersonBaptismSearch(getShell());
		}

		seqPersonBaptismSearch.setPerson(getDataForEvents());
		seqPersonBaptismSearch.setEventDate(eventDate);

		Sequence.SeqResult seqResult = Sequence.execSequence(seqPersonBaptismSearch);
		if(seqResult == Sequence.SeqResult.SeqCompleted) {
			personBaptism = seqPersonBaptismSearch.getEvent();
			isNewBaptism = seqPersonBaptismSearch.isNewEvent();
			refreshSearchBaptism();
		} else if(seqResult == Sequence.SeqResult.SeqCancelled) {
			dpcBaptismDate.setText("");
		}
	}

	private void findConfirmation() {
		Date eventDate = dpcConfDate.getSqlDate();
		if(eventDate == null) {
			GuiUtil.informationDialog(getShell(), "Err.VPersonEdit.ConfirmationDate");
			dpcConfDate.setFocus();
			return;
		}

		if(seqPersonConfSearch == null) {
			seqPersonConfSearch = new SeqPersonConfSearch(getShell());
		}

		seqPersonConfSearch.setPerson(getDataForEvents());
		seqPersonConfSearch.setEventDate(eventDate);

		Sequence.SeqResult seqResult = Sequence.execSequence(seqPersonConfSearch);
		if(seqResult == Sequence.SeqResult.SeqCompleted) {
			personConf = seqPersonConfSearch.getEvent();
			isNewConf = seqPersonConfSearch.isNewEvent();
			refreshSearchConfirmation();
		} else if(seqResult == Sequence.SeqResult.SeqCancelled) {
			dpcConfDate.setText("");
		}
	}


	private void findFuneral() {
		Date eventDate = dpcFuneralDate.getSqlDate();
		if(eventDate == null) {
			GuiUtil.informationDialog(getShell(), "Err.VPersonEdit.FuneralDate");
			dpcFuneralDate.setFocus();
			return;
		}

		// The funeral may not precede the death date. The button is enabled only with a death date
		// present, so this comparison has a date to use.
		if(eventDate.before(dpcDateOfDeath.getDate())) {
			GuiUtil.informationDialog(getShell(), "Err.VPersonEdit.FuneralBeforeDeath");
			dpcFuneralDate.setFocus();
			return;
		}

		if(seqPersonFuneralSearch == null) {
			seqPersonFuneralSearch = new SeqPersonFuneralSearch(getShell());
		}

		seqPersonFuneralSearch.setPerson(getDataForEvents());
		seqPersonFuneralSearch.setEventDate(eventDate);

		Sequence.SeqResult seqResult = Sequence.execSequence(seqPersonFuneralSearch);
		if(seqResult == Sequence.SeqResult.SeqCompleted) {
			personFuneral = seqPersonFuneralSearch.getEvent();
			isNewFuneral = seqPersonFuneralSearch.isNewEvent();
			refreshSearchFuneral();
		} else if(seqResult == Sequence.SeqResult.SeqCancelled) {
			dpcFuneralDate.setText("");
		}
	}

	private void findWedding() {
		Date eventDate = dpcWedDate.getSqlDate();
		if(eventDate == null) {
			GuiUtil.informationDialog(getShell(), "Err.VPersonEdit.WeddingDate");
			dpcWedDate.setFocus();
			return;
		}

		if(seqPersonWeddingSearch == null) {
			seqPersonWeddingSearch = new SeqPersonWeddingSearch(getShell());
		}

		seqPersonWeddingSearch.setPerson(getDataForEvents());
		seqPersonWeddingSearch.setEventDate(eventDate);

		Sequence.SeqResult seqResult = Sequence.execSequence(seqPersonWeddingSearch);
		if(seqResult == Sequence.SeqResult.SeqCompleted) {
			personWedding = seqPersonWeddingSearch.getEvent();
			isNewWedding = seqPersonWeddingSearch.isNewEvent();
			refreshSearchWed();
		} else if(seqResult == Sequence.SeqResult.SeqCancelled) {
			dpcWedDate.setText("");
		}
	}

	@Override
	protected void initControls() {
		// Two equal-width columns. The init calls below stack the person, contact and attribute
		// groups on the left, and the event, other-data and notes groups on the right, in call
		// order.
		setLayout(new GridLayout(2, true));

		cmpLeftPanel = new Composite(this, SWT.NONE);
		cmpLeftPanel.setLayoutData(new GridData(GridData.FILL_BOTH));
		cmpLeftPanel.setLayout(new GridLayout());

		cmpRightPanel = new Composite(this, SWT.NONE);
		cmpRightPanel.setLayoutData(new GridData(GridData.FILL_BOTH));
		cmpRightPanel.setLayout(new GridLayout());

		initPersonControls();
		initEventsControls();
		initContactControls();
		initOtherDataControls();
		initAttributesControls();
		initNotesControls();

		pack();
	}

	private void initPersonControls() {
		Group grpPerson = new Group(cmpLeftPanel, SWT.NONE);
		grpPerson.setText(Resources.getString("VPersonEdit.grpPerson"));
		grpPerson.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		grpPerson.setLayout(new GridLayout(2, false));

		Label lblFirstName = new Label(grpPerson, SWT.NONE);
		lblFirstName.setText(Resources.getString("VPersonEdit.lblFirstName"));
		lblFirstName.setLayoutData(new GridData(128));
		GuiUtil.displayAsMandatory(lblFirstName);

		txtFirstName = new Text(grpPerson, SWT.BORDER);
		txtFirstName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Both name fields notify modifyText so the window title follows them.
		txtFirstName.addModifyListener(this);
		txtFirstName.setTextLimit(240);

		Label lblName = new Label(grpPerson, SWT.NONE);
		lblName.setText(Resources.getString("VPersonEdit.lblName"));
		lblName.setLayoutData(new GridData(128));
		GuiUtil.displayAsMandatory(lblName);

		txtName = new Text(grpPerson, SWT.BORDER);
		txtName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtName.addModifyListener(this);
		txtName.setTextLimit(240);

		Label lblMaidenName = new Label(grpPerson, SWT.NONE);
		lblMaidenName.setText(Resources.getString("VPersonEdit.lblMaidenName"));
		lblMaidenName.setLayoutData(new GridData(128));

		txtMaidenName = new Text(grpPerson, SWT.BORDER);
		txtMaidenName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtMaidenName.addModifyListener(this);
		txtMaidenName.setTextLimit(240);
		// The focus listener lets focusGained prefill the field from the last name.
		txtMaidenName.addFocusListener(this);

		Label lblPersonCode = new Label(grpPerson, SWT.NONE);
		lblPersonCode.setText(Resources.getString("VPersonEdit.lblPersonCode"));
		lblPersonCode.setLayoutData(new GridData(128));

		txtPersonCode = new Text(grpPerson, SWT.BORDER);
		txtPersonCode.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Edits to the code drive the automatic sex and birth date fill in modifyText.
		txtPersonCode.addModifyListener(this);
		txtPersonCode.setTextLimit(240);

		Label lblSex = new Label(grpPerson, SWT.NONE);
		lblSex.setText(Resources.getString("VPersonEdit.lblSex"));
		lblSex.setLayoutData(new GridData(128));
		GuiUtil.displayAsMandatory(lblSex);

		Composite cmpSex = new Composite(grpPerson, SWT.NONE);
		cmpSex.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cmpSex.setLayout(new RowLayout());

		rdbMale = new Button(cmpSex, SWT.RADIO);
		rdbMale.setText(Resources.getString("VPersonEdit.rdbMale"));
		rdbMale.addSelectionListener(this);

		rdbFemale = new Button(cmpSex, SWT.RADIO);
		rdbFemale.setText(Resources.getString("VPersonEdit.rdbFemale"));
		rdbFemale.addSelectionListener(this);

		Label lblDateOfBirth = new Label(grpPerson, SWT.NONE);
		lblDateOfBirth.setText(Resources.getString("VPersonEdit.lblDateOfBirth"));
		lblDateOfBirth.setLayoutData(new GridData(128));
		GuiUtil.displayAsMandatory(lblDateOfBirth);

		dpcDateOfBirth = new FuzzyDatePickerCombo(grpPerson, SWT.BORDER);
		dpcDateOfBirth.setLayoutData(new GridData(32));

		Label lblPlaceOfBirth = new Label(grpPerson, SWT.NONE);
		lblPlaceOfBirth.setText(Resources.getString("VPersonEdit.lblPlaceOfBirth"));
		lblPlaceOfBirth.setLayoutData(new GridData(128));

		txtPlaceOfBirth = new Text(grpPerson, SWT.BORDER);
		txtPlaceOfBirth.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtPlaceOfBirth.setTextLimit(240);

		Label lblDateOfDeath = new Label(grpPerson, SWT.NONE);
		lblDateOfDeath.setText(Resources.getString("VPersonEdit.lblDateOfDeath"));
		lblDateOfDeath.setLayoutData(new GridData(128));

		dpcDateOfDeath = new FuzzyDatePickerCombo(grpPerson, SWT.BORDER);
		dpcDateOfDeath.setLayoutData(new GridData(32));
		// Only the death date picker has a listener, so the funeral button follows it; birth date
		// changes trigger nothing.
		dpcDateOfDeath.addModifyListener(this);
	}

	private void initOtherDataControls() {
		Group grpOtherData = new Group(cmpRightPanel, SWT.NONE);
		grpOtherData.setText(Resources.getString("VPersonEdit.grpOtherData"));
		grpOtherData.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		grpOtherData.setLayout(new GridLayout(2, false));

		Label lblMaritalStatus = new Label(grpOtherData, SWT.NONE);
		lblMaritalStatus.setText(Resources.getString("VPersonEdit.lblMaritalStatus"));
		lblMaritalStatus.setLayoutData(new GridData(128));

		cmbMaritalStatus = new Combo(grpOtherData, SWT.BORDER | SWT.READ_ONLY);
		cmbMaritalStatus.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Entry order equals stored marital status plus one, which refresh and collect rely on.
		// Reordering the entries would change the meaning of stored values.
		cmbMaritalStatus.add(Resources.getString("VPersonEdit.rdbUnset"), 0);
		cmbMaritalStatus.add(Resources.getString("VPersonEdit.rdbSingle"), 1);
		cmbMaritalStatus.add(Resources.getString("VPersonEdit.rdbMarried"), 2);
		cmbMaritalStatus.add(Resources.getString("VPersonEdit.rdbDivorced"), 3);
		cmbMaritalStatus.add(Resources.getString("VPersonEdit.rdbWidow"), 4);
		cmbMaritalStatus.add(Resources.getString("VPersonEdit.rdbCommonlaw"), 5);
		cmbMaritalStatus.select(0);

		Label lblProfession = new Label(grpOtherData, SWT.NONE);
		lblProfession.setText(Resources.getString("VPersonEdit.lblProfession"));
		lblProfession.setLayoutData(new GridData(128));

		txtProfession = new Text(grpOtherData, SWT.BORDER);
		txtProfession.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtProfession.setTextLimit(240);

		Label lblCitizenship = new Label(grpOtherData, SWT.NONE);
		lblCitizenship.setText(Resources.getString("VPersonEdit.lblCitizenship"));
		lblCitizenship.setLayoutData(new GridData(128));

		Combo cmbCitizenship = new Combo(grpOtherData, SWT.BORDER | SWT.READ_ONLY);
		cmbCitizenship.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		vwrCitizenships = new DomComboViewer<DomCitizenship>(cmbCitizenship);

		Label lblNationality = new Label(grpOtherData, SWT.NONE);
		lblNationality.setText(Resources.getString("VPersonEdit.lblNationality"));
		lblNationality.setLayoutData(new GridData(128));

		Combo cmbNationality = new Combo(grpOtherData, SWT.BORDER | SWT.READ_ONLY);
		cmbNationality.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		vwrNationality = new DomComboViewer<DomNationality>(cmbNationality);

		Label lblReligion = new Label(grpOtherData, SWT.NONE);
		lblReligion.setText(Resources.getString("VPersonEdit.lblReligion"));
		lblReligion.setLayoutData(new GridData(128));

		Combo cmbReligion = new Combo(grpOtherData, SWT.BORDER | SWT.READ_ONLY);
		cmbReligion.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		vwrReligion = new DomComboViewer<DomReligion>(cmbReligion);

		Label lblCongregation = new Label(grpOtherData, SWT.NONE);
		lblCongregation.setText(Resources.getString("VPersonEdit.lblCongregation"));
		lblCongregation.setLayoutData(new GridData(128));

		cmbCongregation = new Combo(grpOtherData, SWT.BORDER | SWT.READ_ONLY);
		cmbCongregation.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The only combo listened to, so the address view's congregation follows it.
		cmbCongregation.addSelectionListener(this);
		vwrCongregations = new DomComboViewer<DomCongregation>(cmbCongregation);

		Label lblMemberCard = new Label(grpOtherData, SWT.NONE);
		lblMemberCard.setText(Resources.getString("VPersonEdit.lblMemberCard"));
		lblMemberCard.setLayoutData(new GridData(128));

		txtMemberCard = new Text(grpOtherData, SWT.BORDER);
		txtMemberCard.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtMemberCard.setTextLimit(240);

		Label lblPersonalBook = new Label(grpOtherData, SWT.NONE);
		lblPersonalBook.setText(Resources.getString("VPersonEdit.lblPersonalBook"));
		lblPersonalBook.setLayoutData(new GridData(128));

		Composite cmpBook = new Composite(grpOtherData, SWT.NONE);
		cmpBook.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Book and page share one row in a four-column nested grid. The negative margins offset
		// that grid's own default margins.
		GridLayout grid = new GridLayout(4, false);
		grid.marginBottom = -5;
		grid.marginLeft = -5;
		grid.marginRight = -5;
		grid.marginTop = -5;
		cmpBook.setLayout(grid);

		Label lblBook = new Label(cmpBook, SWT.NONE);
		lblBook.setText(Resources.getString("VPersonEdit.lblBook"));
		lblBook.setLayoutData(new GridData(128));

		txtBook = new Text(cmpBook, SWT.BORDER);
		txtBook.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtBook.setTextLimit(240);

		Label lblPage = new Label(cmpBook, SWT.NONE);
		lblPage.setText(Resources.getString("VPersonEdit.lblPage"));
		lblPage.setLayoutData(new GridData(128));

		txtPage = new Text(cmpBook, SWT.BORDER);
		txtPage.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtPage.setTextLimit(240);
	}

	private void initEventsControls() {
		Group grpEvents = new Group(cmpRightPanel, SWT.NONE);
		grpEvents.setText(Resources.getString("VPersonEdit.grpEvents"));
		grpEvents.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		grpEvents.setLayout(new GridLayout(3, false));

		Label lblBaptismDate = new Label(grpEvents, SWT.NONE);
		lblBaptismDate.setText(Resources.getString("VPersonEdit.lblBaptismDate"));
		lblBaptismDate.setLayoutData(new GridData(128));

		dpcBaptismDate = new DatePickerCombo(grpEvents, SWT.BORDER);
		dpcBaptismDate.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		dpcBaptismDate.addModifyListener(this);

		btnSearchBaptism = new Button(grpEvents, SWT.NONE);
		btnSearchBaptism.setText(Resources.getString("VPersonEdit.btnSearchEvent"));
		btnSearchBaptism.setLayoutData(new GridData(256));
		btnSearchBaptism.addSelectionListener(this);
		// Search buttons start disabled until a refreshSearch method finds a date entered and no
		// event linked.
		btnSearchBaptism.setEnabled(false);

		Label lblConfDate = new Label(grpEvents, SWT.NONE);
		lblConfDate.setText(Resources.getString("VPersonEdit.lblConfDate"));
		lblConfDate.setLayoutData(new GridData(128));

		dpcConfDate = new DatePickerCombo(grpEvents, SWT.BORDER);
		dpcConfDate.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		dpcConfDate.addModifyListener(this);

		btnSearchConf = new Button(grpEvents, SWT.NONE);
		btnSearchConf.setText(Resources.getString("VPersonEdit.btnSearchEvent"));
		btnSearchConf.setLayoutData(new GridData(256));
		btnSearchConf.addSelectionListener(this);
		btnSearchConf.setEnabled(false);

		Label lblWedDate = new Label(grpEvents, SWT.NONE);
		lblWedDate.setText(Resources.getString("VPersonEdit.lblWedDate"));
		lblWedDate.setLayoutData(new GridData(128));

		dpcWedDate = new DatePickerCombo(grpEvents, SWT.BORDER);
		dpcWedDate.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		dpcWedDate.addModifyListener(this);

		btnSearchWed = new Button(grpEvents, SWT.NONE);
		btnSearchWed.setText(Resources.getString("VPersonEdit.btnSearchEvent"));
		btnSearchWed.setLayoutData(new GridData(256));
		btnSearchWed.addSelectionListener(this);
		btnSearchWed.setEnabled(false);

		Label lblFuneralDate = new Label(grpEvents, SWT.NONE);
		lblFuneralDate.setText(Resources.getString("VPersonEdit.lblFuneralDate"));
		lblFuneralDate.setLayoutData(new GridData(128));

		dpcFuneralDate = new DatePickerCombo(grpEvents, SWT.BORDER);
		dpcFuneralDate.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		dpcFuneralDate.addModifyListener(this);

		btnSearchFuneral = new Button(grpEvents, SWT.NONE);
		btnSearchFuneral.setText(Resources.getString("VPersonEdit.btnSearchEvent"));
		btnSearchFuneral.setLayoutData(new GridData(256));
		btnSearchFuneral.addSelectionListener(this);
		btnSearchFuneral.setEnabled(false);
	}

	private void initContactControls() {
		Group grpContact = new Group(cmpLeftPanel, SWT.NONE);
		grpContact.setText(Resources.getString("VPersonEdit.grpContact"));
		grpContact.setLayoutData(new GridData(GridData.FILL_BOTH));
		grpContact.setLayout(new GridLayout(1, false));

		Composite cmpPhoneEmail = new Composite(grpContact, SWT.NONE);
		cmpPhoneEmail.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cmpPhoneEmail.setLayout(new GridLayout(2, false));

		Label lblPhone = new Label(cmpPhoneEmail, SWT.NONE);
		lblPhone.setText(Resources.getString("VPersonEdit.lblPhone"));
		lblPhone.setLayoutData(new GridData(128));

		txtPhone = new Text(cmpPhoneEmail, SWT.BORDER);
		txtPhone.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtPhone.setTextLimit(240);

		Label lblEmail = new Label(cmpPhoneEmail, SWT.NONE);
		lblEmail.setText(Resources.getString("VPersonEdit.lblEmail"));
		lblEmail.setLayoutData(new GridData(128));

		txtEmail = new Text(cmpPhoneEmail, SWT.BORDER);
		txtEmail.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtEmail.setTextLimit(240);

		Label lblLink = new Label(cmpPhoneEmail, SWT.NONE);
		lblLink.setText(Resources.getString("VPersonEdit.lblLink"));
		lblLink.setLayoutData(new GridData(128));

		txtLink = new Text(cmpPhoneEmail, SWT.BORDER);
		txtLink.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtLink.setTextLimit(240);

		// The address list is a separate view inside the contact group. load, refresh and save
		// delegate address handling to it.
		vwAddresses = new VAddressList(grpContact);
		vwAddresses.setLayoutData(new GridData(GridData.FILL_BOTH));
	}

	private void initNotesControls() {
		Group grpNotes = new Group(cmpRightPanel, SWT.NONE);
		grpNotes.setText(Resources.getString("VPersonEdit.grpNotes"));
		grpNotes.setLayoutData(new GridData(GridData.FILL_BOTH));
		grpNotes.setLayout(new FillLayout());

		txtNotes = new Text(grpNotes, SWT.MULTI | SWT.BORDER | SWT.WRAP);
	}


	private void initAttributesControls() {
		Group grpAttributes = new Group(cmpLeftPanel, SWT.NONE);
		grpAttributes.setText(Resources.getString("VPersonEdit.grpAttributes"));
		grpAttributes.setLayoutData(new GridData(GridData.FILL_BOTH));
		grpAttributes.setLayout(new GridLayout(1, false));

		// Two columns: column 0 shows only the check image, and column 1 shows the attribute name.
		tblAttributes = new TableEx(grpAttributes, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		tblAttributes.setLinesVisible(true);
		GridData gdata = new GridData(GridData.FILL_BOTH);
		gdata.heightHint = 90;
		tblAttributes.setLayoutData(gdata);

		TableColumn colApplies = new TableColumn(tblAttributes.getTable(), SWT.NONE);
		colApplies.setText("   ");
		TableColumn colName = new TableColumn(tblAttributes.getTable(), SWT.NONE);
		tblAttributes.setColMaxWidths(40, 100);
		tblAttributes.setFixedSizeColumns(true, false);


		DomLabelProvider<DomAttribute> labelProvider = new DomLabelProvider<DomAttribute>() {
			@Override
			public String getColumnText(Object element, int columnIndex) {
				if(element == null) {
					return "";
				} else if(columnIndex == 1) {
					DomAttribute attribute = (DomAttribute) element;
					return attribute.getName();
				} else {
					return null;
				}
			}

			@Override
			public Image getColumnImage(Object element, int columnIndex) {
				if(element != null) {
					if(columnIndex == 0)
						return checkedAttributes.contains(element) ?
								ImageFactory.getImage(ImageFactory.ImageCollection.CHECK) : null;
				}
				return null;
			}
		};

		vwrAttributes = new DomTableViewer<DomAttribute>(tblAttributes.getTable(), labelProvider);
		CellEditor cellEditors[] = new CellEditor[2];
		// doSetValue ignores the value passed in. It flips membership of the attribute currently
		// selected in the viewer, based on doGetValue, then redraws so the check image updates.
		cellEditors[0] = new CheckboxCellEditor(tblAttributes) {
			@Override
			protected Object doGetValue() {
				return checkedAttributes.contains(vwrAttributes.getSelectedObject());
			}

			@Override
			protected void doSetValue(Object value) {
				if((Boolean) doGetValue()) {
					checkedAttributes.remove(vwrAttributes.getSelectedObject());
				} else {
					checkedAttributes.add((DomAttribute) vwrAttributes.getSelectedObject());
				}

				tblAttributes.redraw();
			}
		};
		// No editor for the name column, so names cannot be edited in place.
		cellEditors[1] = null;

		TableViewer tableViewer = (TableViewer) vwrAttributes.getViewer();
		// Column properties and cell editors are given as arrays of the same length, one entry per
		// column.
		tableViewer.setColumnProperties(new String[] {"", ""});
		tableViewer.setCellEditors(cellEditors);
	}


	private void updateCaption() {
		// With a first name, the title is the trimmed first and last names joined by a space. For
		// example, " Mari " and "Tamm" give "Mari Tamm". With an empty first name, only the
		// untrimmed last name is used.
		String caption = txtFirstName.getText().trim();
		caption = caption.equals("") ?
				txtName.getText() : caption + " " + txtName.getText().trim();
		getShell().getShell().setText(caption);
	}

	private void updateSex(int sex) {
		if(sex == 0) {
			rdbMale.setSelection(true);
			rdbFemale.setSelection(false);
		} else if(sex == 1) {
			rdbMale.setSelection(false);
			rdbFemale.setSelection(true);
		}
	}

	private void updateMaidenName() {
		// The maiden name is disabled and cleared for male. It is enabled for female or when
		// neither radio is selected.
		txtMaidenName.setEnabled(!rdbMale.getSelection());
		if(rdbMale.getSelection())
			txtMaidenName.setText("");
	}

	private void updateBirthDate() {
		// The birth date is taken from the person code and set only when the code yields a date,
		// so an unreadable code keeps the current date.
		java.util.Date date = PersonCode.getDate(txtPersonCode.getText());
		if(date != null) {
			dpcDateOfBirth.setDate(date);
		}
	}
}
