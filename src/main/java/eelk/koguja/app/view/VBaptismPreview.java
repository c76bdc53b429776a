/*
 * Supplies VEventPreview with the baptism-specific parts of a read-only card: the event type code,
 * the MBaptism lookups for the event, its version history and its participants, a person group of
 * five text fields, and a one-column godparent table. createPersonFields builds the text fields
 * and showPersons fills them from the loaded DomBaptism, so the fields must exist before anything
 * is shown. Godparents take a separate path: loadMore stores the list read from MBaptism in
 * godParents, and refreshMore hands that list to the viewer built in createMoreTables.
 */
package eelk.koguja.app.view;

import eelk.koguja.app.gui.TableEx;
import eelk.koguja.app.viewer.DomLabelProvider;
import eelk.koguja.app.viewer.DomTableViewer;
import eelk.koguja.lib.dao.MBaptism;
import eelk.koguja.lib.model.DomBaptism;
import eelk.koguja.lib.model.DomEvent;
import eelk.koguja.lib.model.DomParticipant;
import eelk.koguja.lib.model.DomPerson;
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
 * Card of a baptism in the preview panel: the baptised person, the baptism and its
 * participants, godparents.
 */
public class VBaptismPreview extends VEventPreview<DomBaptism> {

	private Text txtSurename;
	private Text txtGivenName;
	private Text txtDateOfBirth;
	private Text txtIdNumber;
	private Text txtLegitimation;
	/**
	 * Written by loadMore and read by refreshMore; it stays null until the first load.
	 */
	private List<DomPerson> godParents;
	/**
	 * Built in createMoreTables; refreshMore needs it to exist before it is called.
	 */
	private DomTableViewer<DomPerson> vwrGodParents;

	public VBaptismPreview(Composite parent) {
		this(parent, SWT.NONE);
	}

	public VBaptismPreview(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected int getEventType() {
		return DomEvent.BAPTISM;
	}

	@Override
	protected DomBaptism loadEvent(int id) throws SQLException, ObjectNotFound {
		// Looks the baptism up by id; ObjectNotFound and SQLException are passed on to the caller.
		return MBaptism.instance().get(id);
	}


	@Override
	protected List<? extends DomBaptism> loadVersions(int id) throws SQLException {
		return MBaptism.instance().getBaptismHistory(id);
	}

	@Override
	protected List<DomParticipant> loadParticipants(int id) throws SQLException {
		return MBaptism.instance().getParticipants(id);
	}

	@Override
	protected String getEventGroupKey() {
		return "VBaptismPreview.grpEvent";
	}

	@Override
	protected String createTitle(DomBaptism event) {
		// The title pattern from resources is formatted with the baptised person's surname as its
		// only argument.
		return MessageFormat.format(Resources.getString("VBaptismPreview.Title"), Util.d(event.getPersonLastName()));
	}

	@Override
	protected void createPersonFields(Composite parent) {
		Group grpPerson = createGroup(parent, "VBaptismPreview.grpPerson");
		txtSurename = createText(grpPerson, "VBaptismPreview.lblSurename");
		txtGivenName = createText(grpPerson, "VBaptismPreview.lblGivenName");
		txtDateOfBirth = createText(grpPerson, "VBaptismPreview.lblDateOfBirth");
		txtIdNumber = createText(grpPerson, "VBaptismPreview.lblIdNumber");
		txtLegitimation = createText(grpPerson, "VBaptismPreview.lblLegitimation");
	}

	@Override
	protected void showPersons(DomBaptism v) {
		txtSurename.setText(Util.d(v.getPersonLastName()));
		txtGivenName.setText(Util.d(v.getPersonFirstName()));
		// The birth date goes through Util.dateToStr, while the other fields are strings passed
		// through Util.d.
		txtDateOfBirth.setText(Util.dateToStr(v.getPersonBirthDate()));
		txtIdNumber.setText(Util.d(v.getPersonCode()));
		txtLegitimation.setText(Util.d(v.getLegitimation()));
	}

	@Override
	protected void createMoreTables(Composite parent) {
		// The table gets a single column, so the label provider below only ever needs index 0.
		TableEx tblGodParents = createTable(parent, "VBaptismPreview.lblGodParents", "VBaptismPreview.colGodParentName");
		vwrGodParents = new DomTableViewer<DomPerson>(tblGodParents.getTable(), new DomLabelProvider<DomPerson>() {
			@Override
			public String getColumnText(Object element, int columnIndex) {
				DomPerson p = (DomPerson) element;
				// Column 0 holds the godparent's given name and surname joined by name(); any
				// other index gives an empty string.
				return columnIndex == 0 ? name(p.getFirstName(), p.getLastName()) : "";
			}
		});
	}

	@Override
	protected void loadMore(int id) throws SQLException {
		// The list is only stored here; nothing is shown until refreshMore passes it to the
		// viewer.
		godParents = MBaptism.instance().getGodParents(id);
	}

	@Override
	protected void refreshMore() {
		vwrGodParents.setSource(godParents);
	}
}
