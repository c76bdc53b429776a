/*
 * Edits one wedding record through groom and bride person panes, a marriage registration group and
 * a shared event pane built by VEventCommon. load reads the wedding, both persons and its
 * participants from the database, or starts a new wedding numbered with the next document number
 * of the session's congregation. refresh copies the wedding's fields into the widgets. collect
 * validates the widgets and copies them back into the wedding, setting askCommentOnSave whenever a
 * compared value changed. save then writes the marital statuses, the wedding row, its participants
 * and, for state 2, the persons' new congregation, using the values collect stored.
 */
package eelk.koguja.app.view;

import eelk.koguja.app.dao.dao.MPersonSwt;
import eelk.koguja.app.gui.DatePickerCombo;
import eelk.koguja.app.util.util.GuiUtil;
import eelk.koguja.app.viewer.DomComboViewer;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.dao.MCongregation;
import eelk.koguja.lib.dao.MWedding;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomWedding;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.Util;

import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Listens for selections on the registration checkbox and, through addStateSelectionListener, on
 * the event pane's state control; only the checkbox triggers any action.
 */
public class VWeddingEdit extends VEdit implements SelectionListener {

	private DomWedding wedding;

	/** Marital statuses of bride and groom as loaded with the wedding.
	 * They are restored when an existing wedding has the christian rite state.
	 */
	private Integer tmp_brideMaritalStatus;
	private Integer tmp_groomMaritalStatus;

	/**
	 * Starts true and is reset to false by load, so only edits made after loading raise it; in add
	 * mode collect always clears it.
	 */
	private boolean askCommentOnSave = true;
	

	/**
	 * Filled by load and handed to the new-congregation combo in refresh.
	 */
	private List<DomCongregation> congregations;
	private DomComboViewer<DomCongregation> vwrNewCong;

	private VEventCommon vwEventCommon;
	
	/** Holds the wedding specific controls. */
	private Composite cmpWedding;
	private VPersonData vwGroom;
	private VPersonData vwBride;
	private Button chkRegistered;
	private DatePickerCombo dpcRegDate;
	private Text 			txtRegPlace;
	private Text 			txtCertNo;
	private Button chkConvetionVer;
	
	
	public VWeddingEdit(Composite parent) {
		this(parent, SWT.NONE);
	}
	
	public VWeddingEdit(Composite parent, int style) {
		super(parent, style);
	}

	public DomWedding getWedding() {
		return wedding;
	}
	
	public void setGroomId(Integer id) {
		vwGroom.setObjectID(id);
	}
	
	public void setBrideId(Integer id) {
		vwBride.setObjectID(id);
	}
	
	public boolean askCommentOnSave() {
		return askCommentOnSave;
	}
	
	@Override
	public void load(IProgressMonitor p) throws SQLException, ObjectNotFound {
		p.beginTask(Resources.getMsgString("Load.Loading"), 9);
		// The branches below set the mode again and also give the event pane the same mode.
		setMode(getObjectID() == null ? ISave.SaveMode.SaveAdd : ISave.SaveMode.SaveUpdate);
		if(getObjectID() != null) {
			setMode(ISave.SaveMode.SaveUpdate);
			vwEventCommon.setMode(ISave.SaveMode.SaveUpdate);
			wedding = MWedding.instance().get(getObjectID());
			DomPerson groom = null, bride = null;
			if(wedding.getGroomId() != null) groom = MPersonSwt.instance().getFromAll(wedding.getGroomId());
			if(wedding.getBrideId() != null) bride = MPersonSwt.instance().getFromAll(wedding.getBrideId());
			// Captured before any user edits so collect can put them back when an existing wedding
			// has state 2.
			tmp_brideMaritalStatus = wedding.getBrideMaritalStatus();
			tmp_groomMaritalStatus = wedding.getGroomMaritalStatus();
			vwEventCommon.setEvent(getWedding());
			vwBride.setPerson(bride);
			vwGroom.setPerson(groom);
			vwEventCommon.setParticipants(MWedding.instance().getParticipants(getObjectID()));
		}
		else {
			setMode(ISave.SaveMode.SaveAdd);
			vwEventCommon.setMode(ISave.SaveMode.SaveAdd);
			vwEventCommon.setParticipants(new ArrayList<>());
			wedding = new DomWedding();
			// A new wedding gets the next document number of the congregation the session is
			// working in.
			wedding.setDocNr(MWedding.getNextDocNr(Session.congregation().getId()));
			vwEventCommon.setEvent(wedding);
			
		}
		p.worked(1);
		// The sub-panes load with the same progress monitor as this view.
		vwEventCommon.load(p);
		vwGroom.load(p);
		p.worked(1);
		vwBride.load(p);
		p.worked(1);
		congregations = MCongregation.listCongregations();
		p.worked(1);
		// Whatever earlier steps did to the flag, loading leaves it cleared.
		askCommentOnSave = false;
		p.done();
	}

	@Override
	public void refresh() {
		vwEventCommon.refresh();
		vwBride.refresh();
		vwGroom.refresh();
		vwrNewCong.setSource(congregations);
		// The combo source is set even when there is no wedding yet; the field copies below are
		// skipped in that case.
		if(getWedding() == null) return;
		if(getWedding().getNewCongregationId() != null) vwrNewCong.setSelectedObject(getWedding().getNewCongregationId());
		// A null field leaves its widget as it was rather than clearing it.
		if(getWedding().isMarriageRegistered() != null) chkRegistered.setSelection(Util.d(getWedding().isMarriageRegistered()));
		if(getWedding().getMarriageRegDate() != null) dpcRegDate.setDate(getWedding().getMarriageRegDate());
		if(getWedding().getMarriageRegPlace() != null) txtRegPlace.setText(Util.d(getWedding().getMarriageRegPlace()));
		if(getWedding().getMarriageCertNo() != null) txtCertNo.setText(Util.d(getWedding().getMarriageCertNo()));
		if(getWedding().isMarriageConvetionVerified() != null) chkConvetionVer.setSelection(Util.d(getWedding().isMarriageConvetionVerified()));
		chkConvetionVer.setEnabled(!chkRegistered.getSelection());
		// With state 2 the persons' marital status controls are disabled, matching collect, which
		// then keeps the statuses captured at load.
		if(vwBride != null && getWedding().getState() != null)  vwBride.setMaritalStatusEnabled(getWedding().getState() != 2);
		if(vwGroom != null && getWedding().getState() != null)  vwGroom.setMaritalStatusEnabled(getWedding().getState() != 2);
		// If the checkbox is unchecked this clears the date, place and certificate number that
		// were just filled in.
		updateMarriageRegistered();
	}

	@Override
	public boolean save(IProgressMonitor p) throws SQLException {
		p.beginTask(Resources.getMsgString("Save.Saving"), 5);
		// Outside state 2 the marital statuses collected for the wedding are also written to the
		// groom's and bride's person records.
		if(getWedding().getState() != 2) {
			MPersonSwt.instance().setMaritalStatus(vwGroom.getPerson().getId(), getWedding().getGroomMaritalStatus());
			p.worked(1);
			MPersonSwt.instance().setMaritalStatus(vwBride.getPerson().getId(), getWedding().getBrideMaritalStatus());
			p.worked(1);
		}
		
		if(getMode().equals(ISave.SaveMode.SaveAdd)) {
			// create returns the new row's id, which becomes this view's object id so the
			// participant save below and later updates target that row.
			setObjectID(MWedding.instance().create(getWedding()));
			if(getWedding().getGroomId() != null) {
			}
		}
		else if(getMode().equals(ISave.SaveMode.SaveUpdate)) {
			MWedding.instance().modify(getWedding());
		}
		p.worked(1);
		
		// Needs the object id, so it runs only after the wedding row exists.
		MWedding.instance().setParticipants(getObjectID(), vwEventCommon.getParticipants());
		p.worked(1);
		
		// For state 2 with a chosen new congregation, both groom and bride are moved to that
		// congregation.
		if(getWedding().getState().equals(2) && getWedding().getNewCongregationId() != null) {
			int congId = getWedding().getNewCongregationId();
			MPersonSwt.instance().setCongregation(vwGroom.getObjectID(), congId);
			MPersonSwt.instance().setCongregation(vwBride.getObjectID(), congId);
		}
		p.worked(1);
		
		p.done();
		
		// A non-negative id switches to update mode so a second save modifies the row instead of
		// creating another; a negative id makes save return false.
		if(getObjectID() >= 0) setMode(ISave.SaveMode.SaveUpdate);
		return getObjectID() >= 0;
	}

	@Override
	public boolean collect() {
		// Creates an empty wedding if load has not run, so the collect steps always have an object
		// to fill.
		if(getWedding() == null) {
			wedding = new DomWedding();
			vwEventCommon.setEvent(getWedding());
		}
		// The steps run in order and stop at the first failure; fields copied by earlier steps
		// stay in the wedding.
		if(!vwEventCommon.collect()) return false;
		if(!collectGroomData()) return false;
		if(!collectBrideData()) return false;
		if(!collectWeddingData()) return false;
		
		askCommentOnSave |= vwEventCommon.askCommentOnSave();
		if(getMode() == ISave.SaveMode.SaveAdd) askCommentOnSave = false;
		return true;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		if(chkRegistered == e.getSource()) updateMarriageRegistered();
		else if(e.getSource() instanceof Button) {
		}
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	/**
	 * Requires a chosen bride; asks for confirmation when her recorded sex is set and not 1, then
	 * copies her name, code and birth date into the wedding.
	 */
	private boolean collectBrideData() {
		if(!vwBride.collect()) return false;
		boolean isBrideMissing = false;
		if(vwBride.getObjectID() == null) {
			GuiUtil.informationDialog(getShell(), "Err.VWeddingEdit.Bride");
			vwBride.setFocus();
			return false;
		}

		// Example: sex 0 opens the confirmation dialog and declining it returns false with focus
		// on the bride pane; a null sex skips the check.
		if(!isBrideMissing && vwBride.getPerson().getSex() != null && vwBride.getPerson().getSex() != 1
				&& !GuiUtil.confirmationDialog(getShell(), "Msg.Wedding.BrideSex")) {
			vwBride.setFocus();
			return false;
		}
	
		// Compared before the id is overwritten so a change of bride is noticed.
		askCommentOnSave |= Util.compare(wedding.getBrideId(), vwBride.getObjectID()) != 0;
		if(!isBrideMissing) {
			getWedding().setBrideId(vwBride.getObjectID());
			DomPerson person = vwBride.getPerson();
			wedding.setBrideFirstName(person.getFirstName());
			wedding.setBrideLastName(person.getLastName());
			wedding.setBrideCode(person.getCode());
			wedding.setBrideBirthdate(person.getBirthDate());
			// In update mode with state 2 the status captured at load is kept; otherwise the
			// person's current status is taken.
			if(wedding.getState() == 2 && (getMode() != ISave.SaveMode.SaveAdd)) {
				wedding.setBrideMaritalStatus(tmp_brideMaritalStatus);
			} else {
				wedding.setBrideMaritalStatus(person.getMaritalStatus());
			}
		}
		return true;
	}

	/**
	 * Mirrors collectBrideData for the groom, whose recorded sex is expected to be 0.
	 */
	private boolean collectGroomData() {
		if(!vwGroom.collect()) return false;
		boolean isGroomMissing = false;
		if(vwGroom.getObjectID() == null) {
			GuiUtil.informationDialog(getShell(), "Err.VWeddingEdit.Groom");
			vwGroom.setFocus();
			return false;
		}

		if(!isGroomMissing && vwGroom.getPerson().getSex() != null && vwGroom.getPerson().getSex() != 0 
				&& !GuiUtil.confirmationDialog(getShell(), "Msg.Wedding.GroomSex")) {
			vwGroom.setFocus();
			return false;
		}
		
		// Compared before the id is overwritten so a change of groom is noticed.
		askCommentOnSave |= Util.compare(wedding.getGroomId(), vwGroom.getObjectID()) != 0;
		if(!isGroomMissing) {
			getWedding().setGroomId(vwGroom.getObjectID());
			DomPerson person = vwGroom.getPerson();
			wedding.setGroomFirstName(person.getFirstName());
			wedding.setGroomLastName(person.getLastName());
			wedding.setGroomCode(person.getCode());
			wedding.setGroomBirthdate(person.getBirthDate());
			if(wedding.getState() == 2 && getMode() != ISave.SaveMode.SaveAdd) {
				wedding.setGroomMaritalStatus(tmp_groomMaritalStatus);
			} else {
				wedding.setGroomMaritalStatus(person.getMaritalStatus());
			}
		}
		return true;
	}

	/**
	 * Each value is compared with the stored one before being written, to set askCommentOnSave;
	 * when the marriage is registered the date, place and certificate number are required, and a
	 * missing one shows a message, focuses its widget and returns false.
	 */
	private boolean collectWeddingData() {
		// Null when nothing is selected in the combo.
		Integer id = vwrNewCong.getSelectedObject() == null ? null : vwrNewCong.getSelectedObjectID();
		askCommentOnSave |= Util.compare(getWedding().getNewCongregationId(), id) != 0;
		getWedding().setNewCongregationId(id);
		
		getWedding().setMarriageRegistered(chkRegistered.getSelection());
			
		Date date = dpcRegDate.getSqlDate();
		askCommentOnSave |= Util.compare(getWedding().getMarriageRegDate(), date) != 0;
		getWedding().setMarriageRegDate(date);
		// The check runs after the value is stored, so the wedding already holds the new date even
		// when this returns false.
		if(getWedding().isMarriageRegistered() && (getWedding().getMarriageRegDate() == null)) {
			GuiUtil.informationDialog(getShell(), "Err.VWeddingEdit.RegDate");
			dpcRegDate.setFocus();
			return false;
		}
		
		// The check below treats a null result of Util.c as a missing place.
		String s = Util.c(txtRegPlace.getText());
		askCommentOnSave |= Util.compare(getWedding().getMarriageRegPlace(), s) != 0;
		getWedding().setMarriageRegPlace(s);
		if(getWedding().isMarriageRegistered() && getWedding().getMarriageRegPlace() == null) {
			GuiUtil.informationDialog(getShell(), "Err.VWeddingEdit.RegPlace");
			txtRegPlace.setFocus();
			return false;
		}
		
		s = Util.c(txtCertNo.getText());
		askCommentOnSave |= Util.compare(getWedding().getMarriageCertNo(), s) != 0;
		getWedding().setMarriageCertNo(Util.c(txtCertNo.getText()));
		if(getWedding().isMarriageRegistered() && getWedding().getMarriageCertNo() == null) {
			GuiUtil.informationDialog(getShell(), "Err.VWeddingEdit.CertNo");
			txtCertNo.setFocus();
			return false;
		}
		
		// The stored Boolean is compared with the checkbox state before being replaced.
		askCommentOnSave |= Util.compare(getWedding().isMarriageConvetionVerified(), chkConvetionVer.getSelection()) != 0;
		getWedding().setMarriageConvetionVerified(chkConvetionVer.getSelection());
		
		return true;
	}

	/**
	 * Registration fields are enabled only while the checkbox is set and the convention checkbox
	 * only while it is not; unchecking clears the date and both text fields.
	 */
	private void updateMarriageRegistered() {
		chkConvetionVer.setEnabled(!chkRegistered.getSelection());
		dpcRegDate.setEnabled(chkRegistered.getSelection());
		txtRegPlace.setEnabled(chkRegistered.getSelection());
		txtCertNo  .setEnabled(chkRegistered.getSelection());
		if(!chkRegistered.getSelection()) {
			dpcRegDate.setDate(null);
			txtRegPlace.setText("");
			txtCertNo  .setText("");
		}
	}

	@Override
	protected void initControls() {
		// Two equal columns: the wedding controls on the left and the event pane, created
		// afterwards, on the right.
		setLayout(new GridLayout(2, true));

		cmpWedding = new Composite(this, SWT.NONE);
		cmpWedding.setLayoutData(new GridData(GridData.FILL_BOTH));
		cmpWedding.setLayout(new GridLayout(1, true));
		
		initGroomControls();
		initBrideControls();
		initMarriageControls();
		
		// Built after cmpWedding so it takes the second grid column; the event type 3 passed here
		// is also what VWeddingSearchAdvanced returns from getEventType.
		vwEventCommon = new VEventCommon(this);
		vwEventCommon.setLayoutData(new GridData(GridData.FILL_BOTH));
		vwEventCommon.setEventType(3);
		vwEventCommon.addStateSelectionListener(this);
	}
	
	private void initGroomControls() {
		Group grpGroom = new Group(cmpWedding, SWT.NONE);
		grpGroom.setText(Resources.getString("VWeddingEdit.grpGroom"));
		grpGroom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		FillLayout fl = new FillLayout();
		grpGroom.setLayout(fl);
		GuiUtil.displayAsMandatory(grpGroom);
		
		vwGroom = new VPersonData(grpGroom, SWT.NONE);
	}
	
	private void initBrideControls() {
		Group grpBride = new Group(cmpWedding, SWT.NONE);
		grpBride.setText(Resources.getString("VWeddingEdit.grpBride"));
		grpBride.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		FillLayout fl = new FillLayout();
		grpBride.setLayout(fl);
		GuiUtil.displayAsMandatory(grpBride);
		
		vwBride = new VPersonData(grpBride, SWT.NONE);
	}
	
	private void initMarriageControls() {
		Group grpMarriage = new Group(cmpWedding, SWT.NONE);
		grpMarriage.setText(Resources.getString("VWeddingEdit.grpMarriage"));
		grpMarriage.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout gl = new GridLayout(2, false);
		grpMarriage.setLayout(gl);

		Label lblNewCong = new Label(grpMarriage, SWT.NONE);
		lblNewCong.setText(Resources.getString("VWeddingEdit.lblNewCong"));
		lblNewCong.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		Combo cmbNewCong = new Combo(grpMarriage, SWT.BORDER | SWT.READ_ONLY);
		cmbNewCong.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The viewer's source is assigned later, in refresh.
		vwrNewCong = new DomComboViewer<DomCongregation>(cmbNewCong);

		// An empty label fills the label column so the checkbox lines up with the input column.
		new Label(grpMarriage, SWT.NONE);
		chkRegistered = new Button(grpMarriage, SWT.CHECK);
		chkRegistered.setText(Resources.getString("VWeddingEdit.chkRegistered"));
		chkRegistered.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		chkRegistered.addSelectionListener(this);
		GuiUtil.displayAsMandatory(chkRegistered);
		
		Label lblRegDate = new Label(grpMarriage, SWT.NONE);
		lblRegDate.setText(Resources.getString("VWeddingEdit.lblRegDate"));
		lblRegDate.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		dpcRegDate = new DatePickerCombo(grpMarriage, SWT.BORDER);
		dpcRegDate.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label lblRegPlace = new Label(grpMarriage, SWT.NONE);
		lblRegPlace.setText(Resources.getString("VWeddingEdit.lblRegPlace"));
		lblRegPlace.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		txtRegPlace = new Text(grpMarriage, SWT.BORDER);
		txtRegPlace.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Input is capped at 240 characters, as for the certificate number below.
		txtRegPlace.setTextLimit(240);
		
		Label lblCertNo = new Label(grpMarriage, SWT.NONE);
		lblCertNo.setText(Resources.getString("VWeddingEdit.lblCertNo"));
		lblCertNo.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		txtCertNo = new Text(grpMarriage, SWT.BORDER);
		txtCertNo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtCertNo.setTextLimit(240);

		// Another empty label keeps the checkbox in the input column.
		new Label(grpMarriage, SWT.NONE);
		chkConvetionVer = new Button(grpMarriage, SWT.CHECK);
		chkConvetionVer.setText(Resources.getString("VWeddingEdit.chkConvetionVer"));
		chkConvetionVer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GuiUtil.displayAsMandatory(chkConvetionVer);
		
	}

}
