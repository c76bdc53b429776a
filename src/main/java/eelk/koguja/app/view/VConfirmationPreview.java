/*
 * Supplies VEventPreview with the confirmation-specific parts of a read-only card: the
 * confirmation event type code, the MConfirmation lookups for the event, its history and its
 * participants, and a person group of five text fields. createPersonFields builds the fields and
 * showPersons fills them from the loaded DomConfirmation, so the fields must be created before
 * anything is shown. Unlike the baptism card, it adds no extra table.
 */
package eelk.koguja.app.view;

import eelk.koguja.lib.dao.MConfirmation;
import eelk.koguja.lib.model.DomConfirmation;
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
 * Card of a confirmation in the preview panel: the confirmed person, the confirmation and its
 * participants.
 */
public class VConfirmationPreview extends VEventPreview<DomConfirmation> {

	private Text txtSurename;
	private Text txtGivenName;
	private Text txtDateOfBirth;
	private Text txtIdNumber;
	/**
	 * The confirmation mark sits in the person group next to the personal details.
	 */
	private Text txtMark;

	public VConfirmationPreview(Composite parent) {
		this(parent, SWT.NONE);
	}

	public VConfirmationPreview(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected int getEventType() {
		return DomEvent.CONFIRMATION;
	}

	@Override
	protected DomConfirmation loadEvent(int id) throws SQLException, ObjectNotFound {
		// Looks the confirmation up by id; ObjectNotFound and SQLException are passed on to the
		// caller.
		return MConfirmation.instance().get(id);
	}


	@Override
	protected List<? extends DomConfirmation> loadVersions(int id) throws SQLException {
		return MConfirmation.instance().getConfirmationHistory(id);
	}

	@Override
	protected List<DomParticipant> loadParticipants(int id) throws SQLException {
		return MConfirmation.instance().getParticipants(id);
	}

	@Override
	protected String getEventGroupKey() {
		return "VConfirmationPreview.grpEvent";
	}

	@Override
	protected String createTitle(DomConfirmation event) {
		// The title pattern from resources is formatted with the confirmed person's surname as its
		// only argument.
		return MessageFormat.format(Resources.getString("VConfirmationPreview.Title"), Util.d(event.getPersonLastName()));
	}

	@Override
	protected void createPersonFields(Composite parent) {
		Group grpPerson = createGroup(parent, "VConfirmationPreview.grpPerson");
		txtSurename = createText(grpPerson, "VConfirmationPreview.lblSurename");
		txtGivenName = createText(grpPerson, "VConfirmationPreview.lblGivenName");
		txtDateOfBirth = createText(grpPerson, "VConfirmationPreview.lblDateOfBirth");
		txtIdNumber = createText(grpPerson, "VConfirmationPreview.lblIdNumber");
		txtMark = createText(grpPerson, "VConfirmationPreview.lblMark");
	}

	@Override
	protected void showPersons(DomConfirmation v) {
		txtSurename.setText(Util.d(v.getPersonLastName()));
		txtGivenName.setText(Util.d(v.getPersonFirstName()));
		// The birth date goes through Util.dateToStr; the other fields are strings passed through
		// Util.d.
		txtDateOfBirth.setText(Util.dateToStr(v.getPersonBirthDate()));
		txtIdNumber.setText(Util.d(v.getPersonCode()));
		txtMark.setText(Util.d(v.getMark()));
	}
}
