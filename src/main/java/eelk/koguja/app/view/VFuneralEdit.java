/*
 * Edit form for one funeral record. The left column holds a buried-person group and a
 * funeral-details group, and the right column holds the common event view. The calls share state
 * in a fixed order: initControls builds the widgets, and load either fetches an existing funeral
 * by object ID or prepares a new one with the next document number. refresh then copies the
 * funeral into the widgets, collect validates the form and writes it back into the same funeral
 * object, and save stores the record and its participants through MFuneral. While collect runs,
 * the askCommentOnSave flag gathers whether any stored value differs from the form.
 */
package eelk.koguja.app.view;

import eelk.koguja.app.gui.DatePickerCombo;
import eelk.koguja.app.util.util.GuiUtil;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.dao.MFuneral;
import eelk.koguja.lib.model.DomFuneral;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.Util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class VFuneralEdit extends VEdit {

	/*
	 * Attributes
	 */
	
	private DomFuneral funeral;
	/**
	 * Starts true, is reset to false at the end of load, and is then only OR-ed with per-field
	 * change checks in collect; in add mode collect forces it back to false.
	 */
	private boolean askCommentOnSave = true;
	private VEventCommon vwEventCommon;
	private Composite cmpEventFuneral;
	private VPersonData vwBuriedPerson;
	private DatePickerCombo dpcDeathDate;
	private Text txtDeathPlace;
	private Text txtDeathCertNo;
	private Text txtDeathReason;
	private DatePickerCombo dpcCremationTime;
	private DatePickerCombo dpcBurialTime;
	private Text txtGraveLoc;
	private Button chkBurialPermVer;
	private Button chkIsReburial;

	/*
	 * Constructors
	 */
	
	public VFuneralEdit(Composite parent) {
		// Style 0 passes no SWT style bits to the base view.
		this(parent, 0);
	}
	
	public VFuneralEdit(Composite parent, int style) {
		super(parent, style);
	}
	
	/*
	 * Getters and Setters
	 */
	
	public DomFuneral getFuneral() {
		return funeral;
	}
	
	/**
	 * vwBuriedPerson is created in initBuriedControls, so this must run after initControls or it
	 * throws a NullPointerException.
	 */
	public void setBuriedPersonId(Integer id) {
		vwBuriedPerson.setObjectID(id);
	}
	
	public boolean askCommentOnSave() {
		return askCommentOnSave;
	}

	/*
	 * Common Methods
	 */
	
	@Override
	public void load(IProgressMonitor p) throws SQLException, ObjectNotFound {
		// Declares 7 work units while this method itself reports only 2; the sub-views' load calls
		// receive the same monitor.
		p.beginTask(Resources.getMsgString("Load.Loading"), 7);
		
		// The mode depends only on whether an object ID was set; each branch below sets the same
		// mode again.
		setMode(getObjectID() == null ? ISave.SaveMode.SaveAdd : ISave.SaveMode.SaveUpdate);
		if (getObjectID() != null) {
			/* Modify */
			
			// load funeral
			setMode(ISave.SaveMode.SaveUpdate);
			vwEventCommon.setMode(ISave.SaveMode.SaveUpdate);
			// A missing row surfaces as ObjectNotFound from MFuneral and propagates out of load
			// before any widget data is touched.
			funeral = MFuneral.instance().get(getObjectID());
			vwEventCommon.setEvent(getFuneral());
			// The person view is filled from the person fields stored on the funeral record
			// itself, with no separate person lookup.
			vwBuriedPerson.setPerson(getFuneral().getPersonId(), getFuneral().getPersonFirstName(), getFuneral().getPersonLastName(), getFuneral().getPersonBirthDate(), getFuneral().getPersonCode());
			
			// Participants are read with their own query keyed by the funeral ID.
			vwEventCommon.setParticipants(MFuneral.instance().getParticipants(getObjectID()));
		}
		else
		{
			// add
			setMode(ISave.SaveMode.SaveAdd);
			vwEventCommon.setMode(ISave.SaveMode.SaveAdd);
			vwEventCommon.setParticipants(new ArrayList<>());
			
			funeral = new DomFuneral();
			// A new funeral has no ID or person yet, only a document number drawn for the
			// session's congregation.
			funeral.setDocNr(MFuneral.getNextDocNr(Session.congregation().getId()));
			vwEventCommon.setEvent(funeral);
		}
		
		p.worked(1);
		// Sub-views load only after the event and participants are handed to them, so they work on
		// this funeral.
		vwEventCommon.load(p);
		vwBuriedPerson.load(p);
		p.worked(1);
		
		// Reset after loading so that only edits detected later by collect raise the flag.
		askCommentOnSave = false;
		p.done();
	}

	@Override
	public void refresh() {
		// Sub-views are refreshed even when no funeral exists yet.
		vwEventCommon.refresh();
		vwBuriedPerson.refresh();

		// return if funeral not set
		if (getFuneral() == null)
			return;

		// Each widget is overwritten only when the stored value is non-null, so a null field
		// leaves whatever the widget already shows.
		if (getFuneral().getDeathDate() != null)
			dpcDeathDate.setDate(getFuneral().getDeathDate());

		if (getFuneral().getDeathPlace() != null)
			txtDeathPlace.setText(Util.d(getFuneral().getDeathPlace()));

		if (getFuneral().getDeathCertNo() != null)
			txtDeathCertNo.setText(Util.d(getFuneral().getDeathCertNo()));

		if (getFuneral().getDeathReason() != null)
			txtDeathReason.setText(Util.d(getFuneral().getDeathReason()));

		if (getFuneral().getBurialTime() != null)
			dpcBurialTime.setDate(getFuneral().getBurialTime());

		if (getFuneral().getCremationTime() != null)
			dpcCremationTime.setDate(getFuneral().getCremationTime());

		if (getFuneral().getGraveLocation() != null)
			txtGraveLoc.setText(Util.d(getFuneral().getGraveLocation()));

		if (getFuneral().getBurialPermission() != null)
			chkBurialPermVer.setSelection(Util.d(getFuneral().getBurialPermission()));
		
		if (getFuneral().isReburial() != null)
			chkIsReburial.setSelection(Util.d(getFuneral().isReburial()));
	}

	@Override
	public boolean save(IProgressMonitor p) throws SQLException {
		p.beginTask(Resources.getMsgString("Save.Saving"), 2);

		if (getMode().equals(ISave.SaveMode.SaveAdd)) {
			// add
			setObjectID(MFuneral.instance().create(getFuneral()));
		} else if (getMode().equals(ISave.SaveMode.SaveUpdate)) {
			// modify
			MFuneral.instance().modify(getFuneral());
		}
		// Participants are written only after the row exists, because in add mode the funeral ID
		// is known only once create has returned it.
		p.worked(1);

		// set participants
		MFuneral.instance().setParticipants(getObjectID(), vwEventCommon.getParticipants());
		p.worked(2);
		
		p.done();
		
		// set saved mode so all subsequent saves will be interpreted as modify save
		if (getObjectID().intValue() >= 0) {
			// After a successful add the mode becomes update, so pressing save again modifies the
			// same row instead of inserting a second funeral; a negative ID leaves the mode
			// unchanged.
			setMode(ISave.SaveMode.SaveUpdate);
		
		}
		
		// Success means a non-negative ID: for example, an ID of 15 returns true and -1 returns
		// false.
		return getObjectID().intValue() >= 0;
	}

	/**
	 * Validation runs as common event data, buried person, funeral fields, then the duplicate
	 * check. The first failure returns false after a message and focus, and the fields handled
	 * before it stay written into the funeral object.
	 */
	@Override
	public boolean collect() {
		// setup funeral if not set
		if (getFuneral() == null) {
			// Covers collect being called without load: an empty funeral is created and bound to
			// the common view so both write into one object.
			funeral = new DomFuneral();
			vwEventCommon.setEvent(getFuneral());
		}
		
		// check if common data are filled
		if (!vwEventCommon.collect())
			return false;
		
		// check buried person data
		if (!collectBuriedPersonData())
			return false;
		
		if (!collectFuneralData())
			return false;
		
		if (getMode() == ISave.SaveMode.SaveAdd) {
			boolean funeralPreformed = false;
			
			try {
				// A database error is treated as no earlier funeral, so the check never blocks
				// saving on its own.
				funeralPreformed = MFuneral.getFuneralForPerson(funeral.getPersonId()) != null;
			} catch (SQLException e) {
				funeralPreformed = false;
			}
			
			if (funeralPreformed) {
				// The user may confirm and continue even though a funeral already exists for this
				// person.
				if (!GuiUtil.confirmationDialog(getShell(), "Err.VEventCommon.EventExists")) {
					return false;
				}
			}
		}
		
		// Merges the common view's own change flag with the changes found here.
		askCommentOnSave |= vwEventCommon.askCommentOnSave();
		if (getMode() == ISave.SaveMode.SaveAdd)
			askCommentOnSave = false;
		
		return true;
	}

	/*
	 * Controls init methods
	 */
	
	@Override
	protected void initControls() {
		// The equal-width columns are filled in creation order: cmpEventFuneral comes first and
		// goes left, and vwEventCommon comes last and goes right.
		setLayout(new GridLayout(2, true));
		
		cmpEventFuneral = new Composite(this, SWT.NONE);
		cmpEventFuneral.setLayoutData(new GridData(GridData.FILL_BOTH));
		cmpEventFuneral.setLayout(new GridLayout(1, true));
		
		initBuriedControls();
		
		initFuneralControls();
		
		vwEventCommon = new VEventCommon(this);
		vwEventCommon.setLayoutData(new GridData(GridData.FILL_BOTH));
		// funeral event type
		vwEventCommon.setEventType(2);
	}

	private void initBuriedControls() {
		Group grpBuriedPerson = new Group(cmpEventFuneral, SWT.NONE);
		grpBuriedPerson.setText(Resources.getString("VFuneralEdit.grpBuriedPerson"));
		grpBuriedPerson.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		grpBuriedPerson.setLayout(new FillLayout());
		// The mandatory mark is enforced in collectBuriedPersonData, which rejects a form with no
		// person selected.
		GuiUtil.displayAsMandatory(grpBuriedPerson);
		
		vwBuriedPerson = new VPersonData(grpBuriedPerson, SWT.NONE);
	}
	
	private void initFuneralControls() {
		Group grpFuneral = new Group(cmpEventFuneral, SWT.NONE);
		grpFuneral.setText(Resources.getString("VFuneralEdit.grpFuneral"));
		grpFuneral.setLayoutData(new GridData(GridData.FILL_BOTH));
		grpFuneral.setLayout(new GridLayout(2, false));
		
		Label lblDeathDate = new Label(grpFuneral, SWT.NONE);
		lblDeathDate.setText(Resources.getString("VFuneralEdit.lblDeathDate"));
		lblDeathDate.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		GuiUtil.displayAsMandatory(lblDeathDate);
		dpcDeathDate = new DatePickerCombo(grpFuneral, SWT.BORDER);
		dpcDeathDate.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		
		Label lblDeathPlace = new Label(grpFuneral, SWT.NONE);
		lblDeathPlace.setText(Resources.getString("VFuneralEdit.lblDeathPlace"));
		lblDeathPlace.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		GuiUtil.displayAsMandatory(lblDeathPlace);
		txtDeathPlace = new Text(grpFuneral, SWT.BORDER);
		txtDeathPlace.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// All four free-text fields share a 240-character limit.
		txtDeathPlace.setTextLimit(240);
		
		Label lblDeathCertNo = new Label(grpFuneral, SWT.NONE);
		lblDeathCertNo.setText(Resources.getString("VFuneralEdit.lblDeathCertNo"));
		lblDeathCertNo.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		GuiUtil.displayAsMandatory(lblDeathCertNo);
		txtDeathCertNo = new Text(grpFuneral, SWT.BORDER);
		txtDeathCertNo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtDeathCertNo.setTextLimit(240);
		
		Label lblDeathReason = new Label(grpFuneral, SWT.NONE);
		lblDeathReason.setText(Resources.getString("VFuneralEdit.lblDeathReason"));
		lblDeathReason.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		txtDeathReason = new Text(grpFuneral, SWT.BORDER);
		txtDeathReason.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtDeathReason.setTextLimit(240);
		
		Label lblCremationTime = new Label(grpFuneral, SWT.NONE);
		lblCremationTime.setText(Resources.getString("VFuneralEdit.lblCremationTime"));
		lblCremationTime.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		dpcCremationTime = new DatePickerCombo(grpFuneral, SWT.BORDER);
		dpcCremationTime.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		
		Label lblBurialTime = new Label(grpFuneral, SWT.NONE);
		lblBurialTime.setText(Resources.getString("VFuneralEdit.lblBurialTime"));
		lblBurialTime.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		dpcBurialTime = new DatePickerCombo(grpFuneral, SWT.BORDER);
		dpcBurialTime.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		
		Label lblGraveLoc = new Label(grpFuneral, SWT.NONE);
		lblGraveLoc.setText(Resources.getString("VFuneralEdit.lblGraveLoc"));
		lblGraveLoc.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		txtGraveLoc = new Text(grpFuneral, SWT.BORDER);
		txtGraveLoc.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtGraveLoc.setTextLimit(240);
		
		// An empty label fills the first column of the two-column grid, so the checkbox lines up
		// under the input fields.
		new Label(grpFuneral, SWT.NONE);
		chkBurialPermVer = new Button(grpFuneral, SWT.CHECK);
		chkBurialPermVer.setText(Resources.getString("VFuneralEdit.chkBurialPermVer"));
		chkBurialPermVer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		new Label(grpFuneral, SWT.NONE);
		chkIsReburial = new Button(grpFuneral, SWT.CHECK);
		chkIsReburial.setText(Resources.getString("VFuneralEdit.chkIsReburial"));
		chkIsReburial.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	/*
	 * MINOR UTILITIES
	 */
	
	private boolean collectBuriedPersonData() {
		// The person view validates its own input first, and then a person must actually be
		// chosen.
		if (!vwBuriedPerson.collect())
			return false;
		
		if (vwBuriedPerson.getObjectID() == null) {
			GuiUtil.informationDialog(getShell(), "Err.VFuneralEdit.BuriedPerson");
			vwBuriedPerson.setFocus();
			return false;
		}
		
		// A different person ID than the stored one marks the record changed; the person's name,
		// code and birth date are then copied onto the funeral.
		askCommentOnSave |= (Util.compare(funeral.getPersonId(), vwBuriedPerson.getObjectID()) != 0);
		getFuneral().setPersonId(vwBuriedPerson.getObjectID());
		
		DomPerson person = vwBuriedPerson.getPerson();
		funeral.setPersonFirstName(person.getFirstName());
		funeral.setPersonLastName(person.getLastName());
		funeral.setPersonCode(person.getCode());
		funeral.setPersonBirthDate(person.getBirthDate());
		
		return true;
	}
	
	private boolean collectFuneralData() {
		// This relies on collectBuriedPersonData having run first, which guarantees a selected
		// person; the birth date is the lower bound for the death date.
		Date date = vwBuriedPerson.getPerson().getBirthDate();
		
		// deathDate
		askCommentOnSave |= (Util.compare(dpcDeathDate.getSqlDate(), getFuneral().getDeathDate()) != 0);
		// Each field follows the same pattern: compare with the stored value to flag a change,
		// store it, then validate, so a rejected value is already in the funeral.
		getFuneral().setDeathDate(dpcDeathDate.getSqlDate());
		if (getFuneral().getDeathDate() == null) {
			GuiUtil.informationDialog(getShell(), "Err.VFuneralEdit.DeathDate");
			dpcDeathDate.setFocus();
			return false;
		}
		
		// Example: birth 1950-05-01 and death 1949-12-31 gives a negative compareTo and the entry
		// is rejected; an unknown birth date skips this check.
		if (date != null && getFuneral().getDeathDate().compareTo(date) < 0) {
			GuiUtil.informationDialog(getShell(), "Err.VFuneralEdit.DeathDate.Birth");
			dpcDeathDate.setFocus();
			return false;
		}
		// A death date later than the current moment is rejected, for example one set to tomorrow.
		if (getFuneral().getDeathDate().compareTo(Calendar.getInstance().getTime()) > 0) {
			GuiUtil.informationDialog(getShell(), "Err.VFuneralEdit.DeathDate.Future");
			dpcDeathDate.setFocus();
			return false;
		}
		
		// deathPlace
		String s = Util.c(txtDeathPlace.getText());
		askCommentOnSave |= (Util.compare(s, getFuneral().getDeathPlace()) != 0);
		getFuneral().setDeathPlace(s);
		// Death date, place and certificate number are required; reason, burial and cremation
		// times, grave location and both checkboxes are optional.
		if (getFuneral().getDeathPlace() == null) {
			GuiUtil.informationDialog(getShell(), "Err.VFuneralEdit.DeathPlace");
			txtDeathPlace.setFocus();
			return false;
		}
		
		// deathCertNo
		s = Util.c(txtDeathCertNo.getText());
		askCommentOnSave |= (Util.compare(s, getFuneral().getDeathCertNo()) != 0);
		getFuneral().setDeathCertNo(Util.c(txtDeathCertNo.getText()));
		if (getFuneral().getDeathCertNo() == null) {
			GuiUtil.informationDialog(getShell(), "Err.VFuneralEdit.DeathCertNo");
			txtDeathCertNo.setFocus();
			return false;
		}
		
		// deathReason
		s = Util.c(txtDeathReason.getText());
		askCommentOnSave |= (Util.compare(s, getFuneral().getDeathReason()) != 0);
		getFuneral().setDeathReason(Util.c(txtDeathReason.getText()));
		
		// burialTime
		java.sql.Date d = dpcBurialTime.getSqlDate();
		askCommentOnSave |= (Util.compare(d, getFuneral().getBurialTime()) != 0);
		getFuneral().setBurialTime(dpcBurialTime.getSqlDate());
		
		// cremationTime
		d = dpcCremationTime.getSqlDate();
		askCommentOnSave |= (Util.compare(d, getFuneral().getCremationTime()) != 0);
		getFuneral().setCremationTime(dpcCremationTime.getSqlDate());
		
		// graveLocation
		s = Util.c(txtGraveLoc.getText());
		askCommentOnSave |= (Util.compare(s, getFuneral().getGraveLocation()) != 0);
		getFuneral().setGraveLocation(Util.c(txtGraveLoc.getText()));
		
		// burialPermission
		askCommentOnSave |= (Util.compare(Boolean.valueOf(chkBurialPermVer.getSelection()), getFuneral().getBurialPermission()) != 0);
		// The checkbox state is boxed to a Boolean so it can be compared with the stored value,
		// which may be null.
		getFuneral().setBurialPermission(chkBurialPermVer.getSelection());
		
		// reburial
		askCommentOnSave |= (Util.compare(Boolean.valueOf(chkIsReburial.getSelection()), getFuneral().isReburial()) != 0);
		getFuneral().setIsReburial(chkIsReburial.getSelection());
		
		return true;
	}
}
