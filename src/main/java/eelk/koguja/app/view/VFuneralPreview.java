/*
 * Fills the preview card of one funeral: the overrides give the generic event card the funeral
 * event type, read the funeral, its saved versions and its participants through MFuneral, and
 * build the card's title. createPersonFields builds two groups of read-only fields, one for the
 * deceased and one for the death and burial, and showPersons copies a DomFuneral's values into
 * them. The fields exist only after createPersonFields has run, so showPersons must come after it.
 * Each field is made by VPreview.createText, which also registers it for marking where a history
 * version differs from the current one.
 */
package eelk.koguja.app.view;

import eelk.koguja.lib.dao.MFuneral;
import eelk.koguja.lib.model.DomFuneral;
import eelk.koguja.lib.model.DomEvent;
import eelk.koguja.lib.model.DomParticipant;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.Util;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

/**
 * Card of a funeral in the preview panel: the deceased, the funeral and its
 * participants.
 */
public class VFuneralPreview extends VEventPreview<DomFuneral> {

	/**
	 * Read-only fields, null until createPersonFields creates them and filled by showPersons;
	 * dates go through Util.dateToStr and the two yes/no values through Util.blnToStr.
	 */
	private Text txtSurename;
	private Text txtGivenName;
	private Text txtDateOfBirth;
	private Text txtIdNumber;
	private Text txtDeathDate;
	private Text txtDeathPlace;
	private Text txtDeathReason;
	private Text txtDeathCertNo;
	private Text txtBurialPermission;
	private Text txtCremationTime;
	private Text txtBurialTime;
	private Text txtGraveLocation;
	private Text txtReburial;

	public VFuneralPreview(Composite parent) {
		this(parent, SWT.NONE);
	}

	public VFuneralPreview(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected int getEventType() {
		return DomEvent.FUNERAL;
	}

	@Override
	protected DomFuneral loadEvent(int id) throws SQLException, ObjectNotFound {
		return MFuneral.instance().get(id);
	}


	@Override
	protected List<? extends DomFuneral> loadVersions(int id) throws SQLException {
		return MFuneral.instance().getFuneralHistory(id);
	}

	@Override
	protected List<DomParticipant> loadParticipants(int id) throws SQLException {
		return MFuneral.instance().getParticipants(id);
	}

	@Override
	protected String getEventGroupKey() {
		return "VFuneralPreview.grpEvent";
	}

	@Override
	protected String createTitle(DomFuneral event) {
		// The resource text is used as a MessageFormat pattern, with the deceased's last name
		// passed as its argument 0.
		return MessageFormat.format(Resources.getString("VFuneralPreview.Title"), Util.d(event.getPersonLastName()));
	}

	@Override
	protected void createPersonFields(Composite parent) {
		// createGroup casts the parent's layout to GridLayout to span all of its columns, so
		// parent must use a GridLayout; each group lays out label and field pairs in two columns.
		Group grpPerson = createGroup(parent, "VFuneralPreview.grpPerson");
		txtSurename = createText(grpPerson, "VFuneralPreview.lblSurename");
		txtGivenName = createText(grpPerson, "VFuneralPreview.lblGivenName");
		txtDateOfBirth = createText(grpPerson, "VFuneralPreview.lblDateOfBirth");
		txtIdNumber = createText(grpPerson, "VFuneralPreview.lblIdNumber");
		Group grpFuneral = createGroup(parent, "VFuneralPreview.grpDeath");
		txtDeathDate = createText(grpFuneral, "VFuneralPreview.lblDeathDate");
		txtDeathPlace = createText(grpFuneral, "VFuneralPreview.lblDeathPlace");
		txtDeathReason = createText(grpFuneral, "VFuneralPreview.lblDeathReason");
		txtDeathCertNo = createText(grpFuneral, "VFuneralPreview.lblDeathCertNo");
		txtBurialPermission = createText(grpFuneral, "VFuneralPreview.lblBurialPermission");
		txtCremationTime = createText(grpFuneral, "VFuneralPreview.lblCremationTime");
		txtBurialTime = createText(grpFuneral, "VFuneralPreview.lblBurialTime");
		txtGraveLocation = createText(grpFuneral, "VFuneralPreview.lblGraveLocation");
		txtReburial = createText(grpFuneral, "VFuneralPreview.lblReburial");
	}

	@Override
	protected void showPersons(DomFuneral v) {
		// Every field is overwritten, so a card reused for another funeral or version keeps none
		// of the previous values.
		txtSurename.setText(Util.d(v.getPersonLastName()));
		txtGivenName.setText(Util.d(v.getPersonFirstName()));
		txtDateOfBirth.setText(Util.dateToStr(v.getPersonBirthDate()));
		txtIdNumber.setText(Util.d(v.getPersonCode()));
		txtDeathDate.setText(Util.dateToStr(v.getDeathDate()));
		txtDeathPlace.setText(Util.d(v.getDeathPlace()));
		txtDeathReason.setText(Util.d(v.getDeathReason()));
		txtDeathCertNo.setText(Util.d(v.getDeathCertNo()));
		txtBurialPermission.setText(Util.blnToStr(v.getBurialPermission()));
		txtCremationTime.setText(Util.dateToStr(v.getCremationTime()));
		txtBurialTime.setText(Util.dateToStr(v.getBurialTime()));
		txtGraveLocation.setText(Util.d(v.getGraveLocation()));
		txtReburial.setText(Util.blnToStr(v.isReburial()));
	}
}
