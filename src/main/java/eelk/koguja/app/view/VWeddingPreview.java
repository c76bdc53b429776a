/*
 * Supplies the wedding-specific parts of an event preview card. These are DomEvent.WEDDING as the
 * event type, the MWedding calls that fetch the wedding, its history versions and its participants
 * by id, the resource keys for the event group and the title, and the text fields for the bride,
 * the groom and the civil registration. createPersonFields builds the twelve text fields in three
 * groups, and showPersons fills those same fields from one DomWedding. showPersons therefore needs
 * createPersonFields to have run first; until then the fields are null.
 */
package eelk.koguja.app.view;

import eelk.koguja.lib.dao.MWedding;
import eelk.koguja.lib.model.DomEvent;
import eelk.koguja.lib.model.DomParticipant;
import eelk.koguja.lib.model.DomWedding;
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
 * Card of a wedding in the preview panel: the bride and the groom, the civil
 * registration of the marriage, the wedding and its participants.
 */
public class VWeddingPreview extends VEventPreview<DomWedding> {

	/**
	 * Bride, groom and marriage-registration texts; each is assigned only in createPersonFields
	 * and written only in showPersons.
	 */
	private Text txtBrideSurename;
	private Text txtBrideGivenName;
	private Text txtBrideDateOfBirth;
	private Text txtBrideIdNumber;
	private Text txtGroomSurename;
	private Text txtGroomGivenName;
	private Text txtGroomDateOfBirth;
	private Text txtGroomIdNumber;
	private Text txtMarriageRegistered;
	private Text txtMarriageRegDate;
	private Text txtMarriageRegPlace;
	private Text txtMarriageCertNo;

	public VWeddingPreview(Composite parent) {
		this(parent, SWT.NONE);
	}

	public VWeddingPreview(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected int getEventType() {
		return DomEvent.WEDDING;
	}

	@Override
	protected DomWedding loadEvent(int id) throws SQLException, ObjectNotFound {
		// Fetches the wedding by id; any ObjectNotFound from MWedding passes to the caller
		// unchanged.
		return MWedding.instance().get(id);
	}


	@Override
	protected List<? extends DomWedding> loadVersions(int id) throws SQLException {
		// Returns the wedding's history entries from MWedding; their element type may be any
		// subtype of DomWedding.
		return MWedding.instance().getWeddingHistory(id);
	}

	@Override
	protected List<DomParticipant> loadParticipants(int id) throws SQLException {
		return MWedding.instance().getParticipants(id);
	}

	@Override
	protected String getEventGroupKey() {
		return "VWeddingPreview.grpEvent";
	}

	@Override
	protected String createTitle(DomWedding event) {
		// Formats the localized title pattern with the bride's surname as {0} and the groom's
		// surname as {1}, each passed through Util.d first.
		return MessageFormat.format(Resources.getString("VWeddingPreview.Title"),
				Util.d(event.getBrideLastName()), Util.d(event.getGroomLastName()));
	}

	@Override
	protected void createPersonFields(Composite parent) {
		Group grpBride = createGroup(parent, "VWeddingPreview.grpBride");
		// The bride and groom groups reuse the same label keys (lblSurename, lblGivenName,
		// lblDateOfBirth, lblIdNumber); only their group keys tell them apart.
		txtBrideSurename = createText(grpBride, "VWeddingPreview.lblSurename");
		txtBrideGivenName = createText(grpBride, "VWeddingPreview.lblGivenName");
		txtBrideDateOfBirth = createText(grpBride, "VWeddingPreview.lblDateOfBirth");
		txtBrideIdNumber = createText(grpBride, "VWeddingPreview.lblIdNumber");
		Group grpGroom = createGroup(parent, "VWeddingPreview.grpGroom");
		txtGroomSurename = createText(grpGroom, "VWeddingPreview.lblSurename");
		txtGroomGivenName = createText(grpGroom, "VWeddingPreview.lblGivenName");
		txtGroomDateOfBirth = createText(grpGroom, "VWeddingPreview.lblDateOfBirth");
		txtGroomIdNumber = createText(grpGroom, "VWeddingPreview.lblIdNumber");
		Group grpMarriage = createGroup(parent, "VWeddingPreview.grpMarriage");
		txtMarriageRegistered = createText(grpMarriage, "VWeddingPreview.lblMarriageRegistered");
		txtMarriageRegDate = createText(grpMarriage, "VWeddingPreview.lblMarriageRegDate");
		txtMarriageRegPlace = createText(grpMarriage, "VWeddingPreview.lblMarriageRegPlace");
		txtMarriageCertNo = createText(grpMarriage, "VWeddingPreview.lblMarriageCertNo");
	}

	@Override
	protected void showPersons(DomWedding v) {
		txtBrideSurename.setText(Util.d(v.getBrideLastName()));
		txtBrideGivenName.setText(Util.d(v.getBrideFirstName()));
		// Dates go through Util.dateToStr, the registration flag through Util.blnToStr and the
		// text values through Util.d, following each getter's type.
		txtBrideDateOfBirth.setText(Util.dateToStr(v.getBrideBirthdate()));
		txtBrideIdNumber.setText(Util.d(v.getBrideCode()));
		txtGroomSurename.setText(Util.d(v.getGroomLastName()));
		txtGroomGivenName.setText(Util.d(v.getGroomFirstName()));
		txtGroomDateOfBirth.setText(Util.dateToStr(v.getGroomBirthdate()));
		txtGroomIdNumber.setText(Util.d(v.getGroomCode()));
		txtMarriageRegistered.setText(Util.blnToStr(v.isMarriageRegistered()));
		txtMarriageRegDate.setText(Util.dateToStr(v.getMarriageRegDate()));
		txtMarriageRegPlace.setText(Util.d(v.getMarriageRegPlace()));
		txtMarriageCertNo.setText(Util.d(v.getMarriageCertNo()));
	}
}
