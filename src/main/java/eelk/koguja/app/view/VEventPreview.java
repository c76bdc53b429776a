package eelk.koguja.app.view;

import eelk.koguja.app.dao.dao.MPersonSwt;
import eelk.koguja.app.gui.TableEx;
import eelk.koguja.app.viewer.DomLabelProvider;
import eelk.koguja.app.viewer.DomTableViewer;
import eelk.koguja.lib.dao.MLocation;
import eelk.koguja.lib.dao.MRole;
import eelk.koguja.lib.model.DomEvent;
import eelk.koguja.lib.model.DomEventState;
import eelk.koguja.lib.model.DomParticipant;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomRole;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.util.Util;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

/**
 * Base of the cards of a baptism, confirmation, wedding or funeral: the
 * persons of the event (left, by the subclass), the event (centre) and its
 * participants (right).
 * @param <E> the event type
 */
public abstract class VEventPreview<E extends DomEvent> extends VPreview {

	/** the current version first, then the earlier versions, the latest first */
	private List<E> versions;

	private List<DomParticipant> participants;
	private Map<Integer, String> roleNames;
	private Map<Integer, String> officiantNames;
	private Map<Integer, String> locationNames;

	private Text txtDocNr;
	private Text txtCongregation;
	private Text txtState;
	private Text txtAppDate;
	private Text txtEventDate;
	private Text txtEventTime;
	private Text txtLocation;
	private Text txtOfficiant;
	private Text txtScripturalPassage;
	private Text txtComment;
	private DomTableViewer<DomParticipant> vwrParticipants;

	public VEventPreview(Composite parent) {
		this(parent, SWT.NONE);
	}

	public VEventPreview(Composite parent, int style) {
		super(parent, style);
	}

	/** @return DomEvent.BAPTISM, CONFIRMATION, FUNERAL or WEDDING */
	protected abstract int getEventType();

	/** @return the current event */
	protected abstract E loadEvent(int id) throws SQLException, ObjectNotFound;

	/** @return the earlier versions of the event */
	protected abstract List<? extends E> loadVersions(int id) throws SQLException;

	protected abstract List<DomParticipant> loadParticipants(int id) throws SQLException;

	/** @return Resources key of the event group's title */
	protected abstract String getEventGroupKey();

	/** Creates the fields of the event's persons in the left column. */
	protected abstract void createPersonFields(Composite parent);

	/** Shows the persons of the version in the left column. */
	protected abstract void showPersons(E version);

	/** @return the title of the card */
	protected abstract String createTitle(E event);

	/** Creates more tables in the right column; none by default. */
	protected void createMoreTables(Composite parent) {
	}

	/** Loads the data of the tables made by createMoreTables. */
	protected void loadMore(int id) throws SQLException {
	}

	/** Shows the data of the tables made by createMoreTables. */
	protected void refreshMore() {
	}

	@Override
	protected void initControls() {
		setLayout(new FormLayout());
		createPersonFields(createColumn(0, 35, 1));

		Composite cmpCenter = createColumn(35, 70, 1);
		Group grpEvent = createGroup(cmpCenter, getEventGroupKey());
		txtDocNr = createText(grpEvent, "VEventPreview.lblDocNr");
		txtCongregation = createText(grpEvent, "VEventPreview.lblCongregation");
		txtState = createText(grpEvent, "VEventPreview.lblState");
		txtAppDate = createText(grpEvent, "VEventPreview.lblAppDate");
		txtEventDate = createText(grpEvent, "VEventPreview.lblEventDate");
		txtEventTime = createText(grpEvent, "VEventPreview.lblEventTime");
		txtLocation = createText(grpEvent, "VEventPreview.lblLocation");
		txtOfficiant = createText(grpEvent, "VEventPreview.lblOfficiant");
		txtScripturalPassage = createText(grpEvent, "VEventPreview.lblScripturalPassage");
		txtComment = createMultiText(grpEvent, "VEventPreview.lblComment");

		Composite cmpRight = createColumn(70, 100, 1);
		TableEx tblParticipants = createTable(cmpRight, "VEventPreview.lblParticipants",
				"VEventPreview.colParticipantName", "VEventPreview.colParticipantRole");
		vwrParticipants = new DomTableViewer<DomParticipant>(tblParticipants.getTable(),
				new DomLabelProvider<DomParticipant>() {
					@Override
					public String getColumnText(Object element, int columnIndex) {
						DomParticipant p = (DomParticipant) element;
						switch (columnIndex) {
						case 0:
							DomPerson person = p.getPerson();
							return person == null ? "" : name(person.getFirstName(), person.getLastName());
						case 1:
							return p.getRoleId() == null || roleNames == null ? "" : Util.d(roleNames.get(p.getRoleId()));
						default:
							return "";
						}
					}
				});
		createMoreTables(cmpRight);
	}

	@Override
	public void load(IProgressMonitor p) throws SQLException, ObjectNotFound {
		if (getObjectID() == null)
			return;
		int id = getObjectID().intValue();
		List<E> list = versions(loadEvent(id), loadVersions(id));
		participants = loadParticipants(id);
		roleNames = new HashMap<Integer, String>();
		for (DomRole r : MRole.listRoles())
			roleNames.put(r.getId(), r.getName());
		officiantNames = new HashMap<Integer, String>();
		locationNames = new HashMap<Integer, String>();
		for (E v : list) {
			if (v.getOffciantId() != null && !officiantNames.containsKey(v.getOffciantId())) {
				DomPerson o = MPersonSwt.instance().getFromAll(v.getOffciantId());
				officiantNames.put(v.getOffciantId(), name(o.getFirstName(), o.getLastName()));
			}
			if (v.getLocationId() != null && !locationNames.containsKey(v.getLocationId()))
				locationNames.put(v.getLocationId(), MLocation.instance().get(v.getLocationId()).getName());
		}
		loadMore(id);
		versions = list;
	}

	@Override
	public void refresh() {
		if (versions == null)
			return;
		E event = versions.get(0);
		setTitle(createTitle(event));
		show(event);
		setDiffBase();
		vwrParticipants.setSource(participants);
		refreshMore();
	}

	private void show(E v) {
		showPersons(v);
		// the earlier versions are read without the document number, which a modify keeps
		txtDocNr.setText(Util.d(v.getDocNr() != null ? v.getDocNr() : versions.get(0).getDocNr()));
		txtCongregation.setText(Util.d(v.getCongregationName()));
		txtState.setText(v.getState() == null ? "" : DomEventState.nameOf(getEventType(), v.getState()));
		txtAppDate.setText(Util.dateToStr(v.getApplicationDate()));
		txtEventDate.setText(dateText(v.getEventDate(), v.getEventFuzzyDate()));
		String time = Util.timeToStr(v.getEventStart());
		if (v.getEventEnd() != null)
			time += " - " + Util.timeToStr(v.getEventEnd());
		txtEventTime.setText(time);
		txtLocation.setText(v.getLocationId() == null ? "" : Util.d(locationNames.get(v.getLocationId())));
		txtOfficiant.setText(v.getOffciantId() == null ? "" : Util.d(officiantNames.get(v.getOffciantId())));
		txtScripturalPassage.setText(Util.d(v.getScripturalPassage()));
		txtComment.setText(Util.d(v.getComment()));
	}

	@Override
	public List<String> getHistory() {
		return historyTexts(versions);
	}

	@Override
	public void loadHistory() {
		if (versions != null)
			show(versions.get(historyID));
	}
}
