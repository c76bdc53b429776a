/*
 * Shows one person's record read-only in an SWT panel. load(monitor) reads the data into fields:
 * the person, the active address, the congregation, group roles, events, event history, earlier
 * versions of the record, spouse, parents, children, other relatives and donation sums. refresh()
 * then copies those fields into read-only text boxes and table viewers, so load has to run before
 * refresh. refresh also puts the current person at index 0 of personHistory. getHistory lists
 * those versions as "date modifier" strings, and loadHistory shows the version picked by the
 * inherited historyID in the personal text fields. Each DiffText wrapper holds the current value
 * as its base text.
 */
package eelk.koguja.app.view;

import eelk.koguja.app.dao.dao.MGroupSwt;
import eelk.koguja.app.dao.dao.MPersonSwt;
import eelk.koguja.app.gui.DiffText;
import eelk.koguja.app.gui.TableEx;
import eelk.koguja.app.viewer.AbstractSorter;
import eelk.koguja.app.viewer.DomLabelProvider;
import eelk.koguja.app.viewer.DomTableViewer;
import eelk.koguja.lib.dao.MCongregation;
import eelk.koguja.lib.dao.MDonation;
import eelk.koguja.lib.model.DomAddress;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomDonationWithTypeName;
import eelk.koguja.lib.model.DomDonationsSum;
import eelk.koguja.lib.model.DomEventState;
import eelk.koguja.lib.model.DomGroupMember;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomPersonEventHistory;
import eelk.koguja.lib.model.DomPersonHistory;
import eelk.koguja.lib.model.DomPersonWithRelationType;
import eelk.koguja.lib.model.DomShortEvent;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.util.Currencies;
import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.Util;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

/**
 * A VPreview subclass. Widgets are built in initControls, data arrives in load, and refresh moves
 * the data into the widgets.
 */
public class VPersonPreview extends VPreview {

	/**
	 * The person loaded by load. While it is null, refreshPersonalData returns without touching
	 * any field.
	 */
	private DomPerson selectedPerson;
	/**
	 * The person's active address, or null. When null, the address box is cleared.
	 */
	private DomAddress address;
	/**
	 * Null when the person has no congregation id. refreshPersonalData then shows an empty
	 * congregation box.
	 */
	private DomCongregation congregation;
	private List<DomGroupMember> groupMemberships;
	private DomTableViewer<DomGroupMember> vwrGroups;

	private List<DomShortEvent> events;
	private DomTableViewer<DomShortEvent> vwrEvents;

	private List<DomPersonEventHistory> history;
	private DomTableViewer<DomPersonEventHistory> vwrHistory;

	/**
	 * Earlier versions of the record from the DAO. refresh inserts the current person at index 0,
	 * so historyID and the strings from getHistory both index this list with that entry included.
	 */
	private List<DomPersonHistory> personHistory;

	private DomPerson spouse;
	private DomPerson father;
	private DomPerson mother;
	private List<DomPerson> children;
	private DomTableViewer<DomPerson> vwrChildren;

	private List<DomPersonWithRelationType> relatives;
	private DomTableViewer<DomPersonWithRelationType> vwrRelatives;

	private List<DomDonationsSum> donations;
	private DomTableViewer<DomDonationsSum> vwrDonations;

	/**
	 * One DiffText per personal text field. refreshPersonalData sets their base text to the
	 * current person's values, while loadHistory changes only the wrapped Text contents.
	 */
	private DiffText diffLastName;
	private DiffText diffFirstName;
	private DiffText diffCode;
	private DiffText diffBirthDate;
	private DiffText diffPhone;
	private DiffText diffEmail;
	private DiffText diffLink;

	/**
	 * Every one of these Text widgets is made non-editable in initControls.
	 */
	private Text txtSurename;
	private Text txtGivenName;
	private Text txtIdNumber;
	private Text txtDateOfBirth;
	private Text txtCongregation;
	private Text txtAddress;
	private Text txtPhone;
	private Text txtEmail;
	private Text txtLink;
	private Text txtSpouse;
	private Text txtMother;
	private Text txtFather;

	/**
	 * These three tables are kept as fields because getters expose them. The donations, groups and
	 * history tables stay local to initControls.
	 */
	private TableEx tblEvents;
	private TableEx tblChildren;
	private TableEx tblRelatives;

	/**
	 * Uses style 0, meaning no extra SWT style bits.
	 */
	public VPersonPreview(Composite parent) {
		super(parent, 0);
	}

	public VPersonPreview(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * Builds the sort keys shared by the donations, events and history viewers. It picks a key by
	 * the element's runtime type and the column index. Elements of any other type, and any column
	 * past 2, give null.
	 */
	protected AbstractSorter naturalOrderSorter() {
		return new AbstractSorter() {
			public Comparable getSortValue(Object element, int column) {
				// A null element sorts by a null key, so the switch never runs on it.
				if (element == null)
					return null;
				// Each column's key follows the order of the table's displayed columns. For events
				// that is type name, then date, then state. For history it is date, then event
				// name, then time description, so a click on a header sorts by what that column
				// shows.
				switch (column) {
				case 0:
					if (element instanceof DomDonationWithTypeName)
						return ((DomDonationWithTypeName) element).getDonationDate();
					else if (element instanceof DomShortEvent)
						return DomShortEvent.nameOf(((DomShortEvent) element).getType());
					else if (element instanceof DomPersonEventHistory)
						return ((DomPersonEventHistory) element).getEventDate();
					return null;
				case 1:
					if (element instanceof DomDonationWithTypeName)
						return ((DomDonationWithTypeName) element).getAmount();
					else if (element instanceof DomShortEvent)
						return ((DomShortEvent) element).getEventDate();
					else if (element instanceof DomPersonEventHistory)
						return DomPersonEventHistory.nameOfEvent(((DomPersonEventHistory) element).getEventType());
					return null;
				case 2:
					if (element instanceof DomDonationWithTypeName)
						return ((DomDonationWithTypeName) element).getTypeName();
					else if (element instanceof DomShortEvent)
						return DomEventState.nameOf(((DomShortEvent) element).getType(), ((DomShortEvent) element).getState());
					else if (element instanceof DomPersonEventHistory)
						return DomPersonEventHistory.nameOfTime(((DomPersonEventHistory) element).getTimeType(),
								((DomPersonEventHistory) element).getEventType(),((DomPersonEventHistory) element).getTargetName());
					return null;
				default:
					return null;
				}
			}
		};
	}

	/**
	 * Builds all widgets and viewers but fills none of them. Values arrive only through refresh
	 * and loadHistory.
	 */
	protected void initControls() {

		// A FormLayout on this panel lets the three composites below attach by percentage of the
		// panel width.
		setLayout(new FormLayout());

		Composite cmpLeft = new Composite(this, SWT.NONE);
		cmpLeft.setLayout(new GridLayout(2, false));

		Composite cmpCenter = new Composite(this, SWT.NONE);
		cmpCenter.setLayout(new GridLayout(4, false));

		Composite cmpRight = new Composite(this, SWT.NONE);
		cmpRight.setLayout(new FormLayout());

		// The three columns split the width at 25% and 70%, and each later column starts 2 px
		// after its boundary. For a 1000 px panel this gives left 0–250, center 252–700 and right
		// 702–1000, each covering the full height.
		FormData fData = new FormData();
		fData.top = new FormAttachment(0, 0);
		fData.bottom = new FormAttachment(100, 0);
		fData.left = new FormAttachment(0, 0);
		fData.right = new FormAttachment(25, 0);
		cmpLeft.setLayoutData(fData);

		fData = new FormData();
		fData.top = new FormAttachment(0, 0);
		fData.bottom = new FormAttachment(100, 0);
		fData.left = new FormAttachment(25, 2);
		fData.right = new FormAttachment(70, 0);
		cmpCenter.setLayoutData(fData);

		fData = new FormData();
		fData.top = new FormAttachment(0, 0);
		fData.bottom = new FormAttachment(100, 0);
		fData.left = new FormAttachment(70, 2);
		fData.right = new FormAttachment(100, 0);
		cmpRight.setLayoutData(fData);

		// Each field is a right-aligned label followed by a read-only text that fills the second
		// column of the two-column grid.
		Label lblSurename = new Label(cmpLeft, SWT.NONE);
		lblSurename.setText(Resources.getString("VPersonPreview.lblSurename"));
		lblSurename.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		txtSurename = new Text(cmpLeft, SWT.SINGLE | SWT.BORDER);
		txtSurename.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtSurename.setEditable(false);

		Label lblGivenName = new Label(cmpLeft, SWT.NONE);
		lblGivenName.setText(Resources.getString("VPersonPreview.lblGivenName"));
		lblGivenName.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		txtGivenName = new Text(cmpLeft, SWT.SINGLE | SWT.BORDER);
		txtGivenName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtGivenName.setEditable(false);

		Label lblIdNumber = new Label(cmpLeft, SWT.NONE);
		lblIdNumber.setText(Resources.getString("VPersonPreview.lblIdNumber"));
		lblIdNumber.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		txtIdNumber = new Text(cmpLeft, SWT.SINGLE | SWT.BORDER);
		txtIdNumber.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtIdNumber.setEditable(false);

		Label lblDateOfBirth = new Label(cmpLeft, SWT.NONE);
		lblDateOfBirth.setText(Resources.getString("VPersonPreview.lblDateOfBirth"));
		lblDateOfBirth.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		txtDateOfBirth = new Text(cmpLeft, SWT.SINGLE | SWT.BORDER);
		txtDateOfBirth.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtDateOfBirth.setEditable(false);

		Label lblCongregation = new Label(cmpLeft, SWT.NONE);
		lblCongregation.setText(Resources.getString("VPersonPreview.lblCongregation"));
		lblCongregation.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		txtCongregation = new Text(cmpLeft, SWT.SINGLE | SWT.BORDER);
		txtCongregation.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtCongregation.setEditable(false);

		Label lblAddress = new Label(cmpLeft, SWT.NONE);
		lblAddress.setText(Resources.getString("VPersonPreview.lblAddress"));
		// VERTICAL_ALIGN_BEGINNING keeps this label level with the first line of the multi-line
		// address box instead of centring it.
		lblAddress.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_BEGINNING));
		// SWT.MULTI lets an address string with line breaks show on several lines.
		txtAddress = new Text(cmpLeft, SWT.MULTI | SWT.BORDER);
		txtAddress.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtAddress.setEditable(false);

		Label lblPhone = new Label(cmpLeft, SWT.NONE);
		lblPhone.setText(Resources.getString("VPersonPreview.lblPhone"));
		lblPhone.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		txtPhone = new Text(cmpLeft, SWT.BORDER);
		txtPhone.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtPhone.setEditable(false);

		// double click opens the e-mail address or the link
		MouseListener execute = new MouseListener() {
			public void mouseUp(MouseEvent event) { }
			public void mouseDown(MouseEvent event) { }
			@Override
			public void mouseDoubleClick(MouseEvent event) {
				// The e-mail text is prefixed with "mailto:" as it is. Link text goes through
				// webLink, which returns null for anything it rejects.
				String run = (event.getSource() == txtEmail ?
						"mailto:" + txtEmail.getText() : webLink(txtLink.getText()));
				// Null means webLink refused the link, so nothing is launched.
				if (run != null)
					Program.launch(run);
			}
		};

		Label lblEmail = new Label(cmpLeft, SWT.NONE);
		lblEmail.setText(Resources.getString("VPersonPreview.lblEmail"));
		lblEmail.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		txtEmail = new Text(cmpLeft, SWT.BORDER);
		txtEmail.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtEmail.setEditable(false);
		// The listener reads txtEmail and txtLink when a click happens. Both are assigned by the
		// end of initControls, before any click can arrive.
		txtEmail.addMouseListener(execute);

		Label lblLink = new Label(cmpLeft, SWT.NONE);
		lblLink.setText(Resources.getString("VPersonPreview.lblLink"));
		lblLink.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		txtLink = new Text(cmpLeft, SWT.BORDER);
		txtLink.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtLink.setEditable(false);
		txtLink.addMouseListener(execute);

		Label lblDonations = new Label(cmpLeft, SWT.NONE);
		lblDonations.setText(Resources.getString("VPersonPreview.lblDonations"));
		lblDonations.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_BEGINNING));
		// The donations table fills the rest of the left column under the personal fields.
		TableEx tblDonations = new TableEx(cmpLeft, SWT.BORDER|SWT.FULL_SELECTION);
		tblDonations.setHeaderVisible(true);
		tblDonations.setLayoutData(new GridData(GridData.FILL_BOTH));
		tblDonations.setLinesVisible(true);

		TableColumn colDonationDate = new TableColumn(tblDonations.getTable(), SWT.NONE);
		colDonationDate.setText(Resources.getString("VPersonPreview.colDonationDate"));
		colDonationDate.pack();

		TableColumn colDonationAmount = new TableColumn(tblDonations.getTable(), SWT.NONE);
		colDonationAmount.setText(Resources.getString("VPersonPreview.colDonationAmount"));
		colDonationAmount.pack();

		TableColumn colDonationType = new TableColumn(tblDonations.getTable(), SWT.NONE);
		colDonationType.setText(Resources.getString("VPersonPreview.colDonationType"));
		colDonationType.pack();

		// Gives one maximum per column, in the order the three columns were created.
		tblDonations.setColMaxWidths(50, 50, 50);

		// Column 0 shows the raw date text, column 1 the amount with its currency, and column 2
		// the donation type name.
		final DomLabelProvider<DomDonationsSum> donationsLabelProvider =
			new DomLabelProvider<DomDonationsSum>() {
			public String getColumnText(Object element, int columnIndex) {
				if (element == null)
					return "";
				DomDonationsSum donation = (DomDonationsSum)element;
				switch (columnIndex) {
				case 0:
					return donation.getDate();
				case 1:
					// The date text is parsed first. The year-only branch below runs only when
					// parsing gives null and Util.c of the text is not null.
					Date date = Util.strToDate(donation.getDate());
					boolean isDonationInEuros = false;
					String amount;
					// With no amount, the donation object text is shown in the amount column
					// instead.
					if (donation.getAmount() != null) {
						if (date == null && Util.c(donation.getDate()) != null) {
							// if only a year is given, use a date in
							// that year for the Euro check
							Integer year = Util.i(donation.getDate());
							// GregorianCalendar months count from zero, so (year, 1, 1) means 1
							// February. For "1995", the Euro check runs on 1 February 1995. A null
							// year from Util.i counts as euros.
							if (year == null || Currencies.isEuroDate(
									new GregorianCalendar(year, 1, 1).getTime()))
								isDonationInEuros = true;
						} else if (Currencies.isEuroDate(date))
							isDonationInEuros = true;
						// Euro amounts show as "<amount> €". Other amounts show as "<amount> kr
						// (<converted>€)", with the converted value from Currencies.getEekInEur.
						if (isDonationInEuros) {
							String amountInEur =
								String.valueOf(donation.getAmount());
							amount =
								String.format("%s %s", amountInEur, "\u20ac");
						} else {
							String amountInEek =
								String.valueOf(donation.getAmount());
							String amountInEur =
								String.valueOf(Currencies.getEekInEur(donation.getAmount()));
							amount =
								String.format("%s %s (%s%s)",
										amountInEek, "kr", amountInEur, "\u20ac");
						}
					} else {
						amount = donation.getDonationObject();
					}
					return amount;
				case 2:
					return donation.getTypeName();
				default:
					return "";
				}
			}
		};
		// Uses the shared sorter built by naturalOrderSorter.
		vwrDonations = new DomTableViewer<DomDonationsSum>(
				tblDonations.getTable(), donationsLabelProvider,
				naturalOrderSorter());


		Label lblEvents = new Label(cmpCenter, SWT.NONE);
		lblEvents.setText(Resources.getString("VPersonPreview.lblEvents"));
		lblEvents.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_BEGINNING));
		// The events table spans the three grid columns to the right of its label, filling the
		// first row of the four-column center grid.
		tblEvents = new TableEx(cmpCenter, SWT.BORDER|SWT.FULL_SELECTION);
		tblEvents.setHeaderVisible(true);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = 3;
		tblEvents.setLayoutData(data);
		tblEvents.setLinesVisible(true);

		TableColumn colEventsEvent = new TableColumn(tblEvents.getTable(), SWT.NONE);
		colEventsEvent.setText(Resources.getString("VPersonPreview.colEventsEvent"));
		colEventsEvent.pack();

		TableColumn colEventsDate = new TableColumn(tblEvents.getTable(), SWT.NONE);
		colEventsDate.setText(Resources.getString("VPersonPreview.colEventsDate"));
		colEventsDate.pack();

		TableColumn colEventsState = new TableColumn(tblEvents.getTable(), SWT.NONE);
		colEventsState.setText(Resources.getString("VPersonPreview.colEventsState"));
		colEventsState.pack();

		tblEvents.setColMaxWidths(40, 40, 40);

		// Column 0 shows the event type name, column 1 the date or date range, and column 2 the
		// state name for that type.
		final DomLabelProvider<DomShortEvent> eventLabelProvider =
			new DomLabelProvider<DomShortEvent>() {
			public String getColumnText(Object element, int columnIndex) {
				if (element == null)
					return "";
				DomShortEvent event = (DomShortEvent)element;
				switch (columnIndex) {
				case 0:
					return DomShortEvent.nameOf(event.getType());
				case 1:
					// With a fuzzy end date the column reads "start - end". Otherwise it shows the
					// single date.
					return
						Util.dateToStr(event.getEventDate()) +
						(event.getEventDateFuzzyEnd() != null
								? " - " + Util.dateToStr(event.getEventDateFuzzyEnd())
								: "");
				case 2:
					return DomEventState.nameOf(
							event.getType(), event.getState());
				default:
					return "";
				}
			}
		};
		vwrEvents = new DomTableViewer<DomShortEvent>(
				tblEvents.getTable(), eventLabelProvider,
				naturalOrderSorter());

		// Spouse takes the first two of the four center columns. The children label and table then
		// take the other two on the same row.
		Label lblSpouse = new Label(cmpCenter, SWT.NONE);
		lblSpouse.setText(Resources.getString("VPersonPreview.lblSpouse"));
		lblSpouse.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		txtSpouse = new Text(cmpCenter, SWT.SINGLE | SWT.BORDER);
		txtSpouse.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtSpouse.setEditable(false);

		Label lblChildren = new Label(cmpCenter, SWT.NONE);
		lblChildren.setText(Resources.getString("VPersonPreview.lblChildren"));
		data = new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_BEGINNING);
		// Spanning three rows puts the children label beside the spouse, mother and father rows,
		// which use only the first two columns.
		data.verticalSpan = 3;
		lblChildren.setLayoutData(data);
		tblChildren = new TableEx(cmpCenter, SWT.BORDER|SWT.FULL_SELECTION);
		tblChildren.setHeaderVisible(true);
		data = new GridData(GridData.FILL_BOTH);
		data.verticalSpan = 3;
		// minimumHeight 50 keeps the children list from collapsing when the center column is
		// short.
		data.minimumHeight = 50;
		tblChildren.setLayoutData(data);
		tblChildren.setLinesVisible(true);

		TableColumn colChildrenName = new TableColumn(tblChildren.getTable(), SWT.NONE);
		colChildrenName.setText(Resources.getString("VPersonPreview.colChildrenName"));
		colChildrenName.pack();

		tblChildren.setColMaxWidths(40);

		// Unlike the other viewers, this one gets neither a label provider nor a sorter.
		vwrChildren = new DomTableViewer<DomPerson>(
				tblChildren.getTable());

		Label lblMother = new Label(cmpCenter, SWT.NONE);
		lblMother.setText(Resources.getString("VPersonPreview.lblMother"));
		lblMother.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		txtMother = new Text(cmpCenter, SWT.SINGLE | SWT.BORDER);
		txtMother.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtMother.setEditable(false);

		Label lblFather = new Label(cmpCenter, SWT.NONE);
		lblFather.setText(Resources.getString("VPersonPreview.lblFather"));
		lblFather.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_BEGINNING));
		txtFather = new Text(cmpCenter, SWT.SINGLE | SWT.BORDER);
		// The father text aligns to the top of its row, as its label does, since that row can grow
		// with the children table beside it.
		txtFather.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING));
		txtFather.setEditable(false);

		Label lblRelatives = new Label(cmpCenter, SWT.NONE);
		lblRelatives.setText(Resources.getString("VPersonPreview.lblRelatives"));
		lblRelatives.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_BEGINNING));
		// Relatives take a full row under the family fields, spanning the three columns after
		// their label.
		tblRelatives = new TableEx(cmpCenter, SWT.BORDER|SWT.FULL_SELECTION);
		tblRelatives.setHeaderVisible(true);
		data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = 3;
		data.minimumHeight = 50;
		tblRelatives.setLayoutData(data);
		tblRelatives.setLinesVisible(true);

		TableColumn colRelativesName = new TableColumn(tblRelatives.getTable(), SWT.NONE);
		colRelativesName.setText(Resources.getString("VPersonPreview.colRelativesName"));
		colRelativesName.pack();

		TableColumn colRelativesRelation = new TableColumn(tblRelatives.getTable(), SWT.NONE);
		colRelativesRelation.setText(Resources.getString("VPersonPreview.colRelativesRelation"));
		colRelativesRelation.pack();

		tblRelatives.setColMaxWidths(40, 40);

		final DomLabelProvider<DomPersonWithRelationType> relativeLabelProvider =
			new DomLabelProvider<DomPersonWithRelationType>() {
			public String getColumnText(Object element, int columnIndex) {
				if (element == null)
					return "";
				DomPersonWithRelationType relative =
					(DomPersonWithRelationType) element;
				switch (columnIndex) {
				case 0:
					// Shows "First Last", joined by one space.
					return relative.getFirstName() + " " + relative.getLastName();
				case 1:
					return relative.getRelationshipName();
				default:
					return "";
				}
			}
		};

		// The relatives viewer has no sorter.
		vwrRelatives = new DomTableViewer<DomPersonWithRelationType>(
				tblRelatives.getTable(), relativeLabelProvider);


		Label lblGroups = new Label(cmpRight, SWT.NONE);
		lblGroups.setText(Resources.getString("VPersonPreview.lblGroups"));

		// The groups table fills the top half of the right column and the history table fills the
		// bottom half. Both are placed with FormData further down.
		TableEx tblGroups = new TableEx(cmpRight, SWT.BORDER |SWT.FULL_SELECTION);
		tblGroups.setHeaderVisible(true);
		tblGroups.setLinesVisible(true);

		TableColumn colGroupsGroup = new TableColumn(tblGroups.getTable(), SWT.NONE);
		colGroupsGroup.setText(Resources.getString("VPersonPreview.colGroupsGroup"));
		colGroupsGroup.pack();

		TableColumn colGroupsRole = new TableColumn(tblGroups.getTable(), SWT.NONE);
		colGroupsRole.setText(Resources.getString("VPersonPreview.colGroupsRole"));
		colGroupsRole.pack();

		tblGroups.setColMaxWidths(40, 40);

		final DomLabelProvider<DomGroupMember> groupLabelProvider =
			new DomLabelProvider<DomGroupMember>() {
			public String getColumnText(Object element, int columnIndex) {
				if (element == null)
					return "";
				DomGroupMember member = (DomGroupMember)element;
				switch (columnIndex) {
				case 0:
					return member.getGroupName();
				case 1:
					return member.getRoleName();
				default:
					return "";
				}
			}
		};

		vwrGroups = new DomTableViewer<DomGroupMember>(
				tblGroups.getTable(), groupLabelProvider);

		Label lblHistory = new Label(cmpRight, SWT.NONE);
		lblHistory.setText(Resources.getString("VPersonPreview.lblHistory"));

		TableEx tblHistory = new TableEx(cmpRight, SWT.BORDER |SWT.FULL_SELECTION);
		tblHistory.setHeaderVisible(true);

		fData = new FormData();
		fData.left = new FormAttachment(0, 0);
		fData.top = new FormAttachment(0, 5);
		lblGroups.setLayoutData(fData);

		fData = new FormData();
		// The groups table's left edge follows the left edge of tblHistory, which sits 5 px right
		// of the history label, so the two tables line up. Attaching to a control that gets its
		// FormData later works because FormLayout resolves attachments when it lays out.
		fData.left = new FormAttachment(tblHistory, 0, SWT.LEFT);
		fData.right = new FormAttachment(100, -5);
		fData.top = new FormAttachment(0, 5);
		// The bottom at 50% minus 5 px ends the groups table just above the middle of the right
		// column.
		fData.bottom = new FormAttachment(50, -5);
		tblGroups.setLayoutData(fData);

		// The history label sits 5 px below the groups table, against the left edge.
		fData = new FormData();
		fData.left = new FormAttachment(0, 0);
		fData.top = new FormAttachment(tblGroups, 5);
		lblHistory.setLayoutData(fData);

		// The history table starts 5 px right of its label and 5 px below the groups table, and
		// stretches to 5 px from the right and bottom edges.
		fData = new FormData();
		fData.left = new FormAttachment(lblHistory, 5);
		fData.right = new FormAttachment(100, -5);
		fData.top = new FormAttachment(tblGroups, 5);
		fData.bottom = new FormAttachment(100, -5);
		tblHistory.setLayoutData(fData);

		tblHistory.setLinesVisible(true);

		TableColumn colHistoryDate = new TableColumn(tblHistory.getTable(), SWT.NONE);
		colHistoryDate.setText(Resources.getString("VPersonPreview.colHistoryDate"));
		colHistoryDate.pack();

		TableColumn colHistoryType = new TableColumn(tblHistory.getTable(), SWT.NONE);
		colHistoryType.setText(Resources.getString("VPersonPreview.colHistoryType"));
		colHistoryType.pack();

		TableColumn colHistoryDesc = new TableColumn(tblHistory.getTable(), SWT.NONE);
		colHistoryDesc.setText(Resources.getString("VPersonPreview.colHistoryDesc"));
		colHistoryDesc.pack();

		tblHistory.setColMaxWidths(40, 40, 40);

		// Column 0 shows the formatted event date, column 1 the event name, and column 2 the time
		// description built from time type, event type and target name.
		final DomLabelProvider<DomPersonEventHistory> historyLabelProvider =
			new DomLabelProvider<DomPersonEventHistory>() {
			public String getColumnText(Object element, int columnIndex) {
				if (element == null)
					return "";
				DomPersonEventHistory entry =
					(DomPersonEventHistory)element;
				switch (columnIndex) {
				case 0:
					return Util.dateToStr(entry.getEventDate());
				case 1:
					return DomPersonEventHistory.nameOfEvent(
						entry.getEventType());
				case 2:
					return DomPersonEventHistory.nameOfTime(
						entry.getTimeType(), entry.getEventType(),
						entry.getTargetName());
				default:
					return "";
				}
			}
		};

		vwrHistory = new DomTableViewer<DomPersonEventHistory>(
				tblHistory.getTable(), historyLabelProvider,
				naturalOrderSorter());

		// The wrappers are created last because they need the Text widgets built above.
		this.diffLastName = new DiffText(txtSurename);
		this.diffFirstName = new DiffText(txtGivenName);
		this.diffCode = new DiffText(txtIdNumber);
		this.diffBirthDate = new DiffText(txtDateOfBirth);
		this.diffPhone = new DiffText(txtPhone);
		this.diffEmail= new DiffText(txtEmail);
		this.diffLink= new DiffText(txtLink);
	}

	private static String webLink(String link) {
		String s = link == null ? "" : link.trim();
		if (s.length() == 0)
			return null;
		URI uri;
		try {
			uri = new URI(s);
		} catch (URISyntaxException e) {
			return null;
		}
		String scheme = uri.getScheme();
		if (scheme == null)
			return "http://" + s;
		if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
			return s;
		return null;
	}

	/**
	 * Returns one "date modifier" string per personHistory entry, in list order, so a position in
	 * this list matches the historyID used by loadHistory. It is empty while personHistory is
	 * null.
	 */
	public List<String> getHistory() {
		List<String> historyList = new ArrayList<String>();

		if (personHistory != null)
			for (DomPersonHistory historyElement : personHistory) {
				String s =
					Util.dateToStr(historyElement.getModified_on()) +
					" " + historyElement.getModified_by();
				historyList.add(s);
			}

		return historyList;
	}

	/**
	 * Shows the record version chosen by historyID in the personal text fields and does nothing
	 * when historyID is null. Congregation, address, title and the DiffText base texts stay as
	 * refreshPersonalData left them.
	 */
	public void loadHistory() {
		if (historyID == null)
			return;
		DomPersonHistory historicalPerson = personHistory.get(historyID);

		// The maiden name is added only when Util.c of it is not null and it differs from the last
		// name. For last name X and maiden name Y the surname box reads "X <maiden label> Y". If
		// both are X, nothing is added.
		String maidenName =
			Util.c(historicalPerson.getMaidenName()) != null &&
			!historicalPerson.getMaidenName().equals(historicalPerson.getLastName())
				? " " + Resources.getString("VPersonPreview.lblMaidenName") +
					" " + historicalPerson.getMaidenName()
				: "";

		String newLastName = historicalPerson.getLastName();
		String newFirstName = historicalPerson.getFirstName();
		String newCode = historicalPerson.getCode();
		// A fuzzy end date turns the birth date into "start - end", as for the current person.
		String newDateOfBirth =
			Util.dateToStr(historicalPerson.getBirthDate()) +
			(historicalPerson.getBirthDateFuzzyEnd() != null
					? " - " + Util.dateToStr(historicalPerson.getBirthDateFuzzyEnd())
					: "");
		String newPhone = historicalPerson.getPhone();
		String newEmail = historicalPerson.getEmail();
		String newLink = historicalPerson.getLink();

		txtSurename.setText(newLastName + maidenName);
		txtGivenName.setText(Util.d(newFirstName));
		txtIdNumber.setText(Util.d(newCode));
		txtDateOfBirth.setText(Util.d(newDateOfBirth));
		txtPhone.setText(Util.d(newPhone));
		txtEmail.setText(Util.d(newEmail));
		txtLink.setText(Util.d(newLink));
	}

	/**
	 * Copies the selected person, congregation and address into the text fields, then gives the
	 * DiffText wrappers the same current values as their base text.
	 */
	private void refreshPersonalData() {
		DomPerson person = selectedPerson;
		if (person == null)
			return;
		String maidenName =
			Util.c(person.getMaidenName()) != null &&
			!person.getMaidenName().equals(person.getLastName())
				? " " + Resources.getString("VPersonPreview.lblMaidenName") +
					" " + person.getMaidenName()
				: "";
		txtSurename.setText(person.getLastName() + maidenName);
		txtGivenName.setText(Util.d(person.getFirstName()));
		txtIdNumber.setText(Util.d(person.getCode()));
		txtDateOfBirth.setText(
			Util.dateToStr(person.getBirthDate()) +
			(person.getBirthDateFuzzyEnd() != null
					? " - " + Util.dateToStr(person.getBirthDateFuzzyEnd())
					: ""));
		// The preview title is the person's last name alone.
		setTitle(person.getLastName());
		if (congregation != null) {
			txtCongregation.setText(Util.d(congregation.getName()));
		} else {
			txtCongregation.setText("");
		}
		if (address != null) {
			txtAddress.setText(address.toString());
		} else {
			txtAddress.setText("");
		}
		txtPhone.setText(Util.d(person.getPhone()));
		txtEmail.setText(Util.d(person.getEmail()));
		txtLink.setText(Util.d(person.getLink()));

		// First name, code, phone, e-mail and link go into the base texts as raw values, not
		// through Util.d as in the displayed text.
		diffLastName.setBaseText(person.getLastName() + maidenName);
		diffFirstName.setBaseText(person.getFirstName());
		diffCode.setBaseText(person.getCode());
		diffBirthDate.setBaseText(
				Util.dateToStr(person.getBirthDate()) +
				(person.getBirthDateFuzzyEnd() != null
						? " - " + Util.dateToStr(person.getBirthDateFuzzyEnd())
						: ""));
		diffPhone.setBaseText(person.getPhone());
		diffEmail.setBaseText(person.getEmail());
		diffLink.setBaseText(person.getLink());
	}

	/**
	 * Precondition: load must have filled personHistory first. While that list is null, the insert
	 * below throws a NullPointerException. Since load replaces the list, one refresh per load
	 * keeps a single current-state entry at index 0.
	 */
	public void refresh() {
		refreshPersonalData();
		vwrGroups.setSource(groupMemberships);
		vwrEvents.setSource(events);
		vwrHistory.setSource(history);
		// the current state of the person is the first history entry
		personHistory.add(0, new DomPersonHistory(selectedPerson));
		// Spouse and parents show as "First Last". An absent relative clears its box.
		if (spouse != null) {
			txtSpouse.setText(spouse.getFirstName() + " " + spouse.getLastName());
		} else {
			txtSpouse.setText("");
		}
		if (father != null) {
			txtFather.setText(father.getFirstName()+" "+father.getLastName());
		} else {
			txtFather.setText("");
		}
		if (mother != null) {
			txtMother.setText(mother.getFirstName()+" "+mother.getLastName());
		} else {
			txtMother.setText("");
		}
		vwrChildren.setSource(children);
		vwrRelatives.setSource(relatives);
		vwrDonations.setSource(donations);
	}

	/**
	 * Returns without change when there is no object id. Otherwise it reads every field in turn.
	 * An SQLException or ObjectNotFound thrown part way leaves the earlier fields updated and the
	 * later ones as they were.
	 */
	public void load(IProgressMonitor p) throws SQLException, ObjectNotFound {
		if (getObjectID() == null)
			return;
		int personId = getObjectID().intValue();

		selectedPerson = MPersonSwt.instance().get(personId);
		address = MPersonSwt.instance().getPersonsActiveAddress(personId);
		// A null congregation id also clears any congregation left from an earlier load.
		Integer congId = MPersonSwt.instance().getCongregation(personId);
		if (congId != null)
			congregation = MCongregation.instance().get(congId);
		else
			congregation = null;
		// The second argument is passed as null.
		groupMemberships = MGroupSwt.listGroupsRoles(personId, null);
		events = MPersonSwt.listEvents(personId);
		history = MPersonSwt.listEventHistory(personId);
		personHistory = MPersonSwt.getPersonHistory(personId);
		spouse = MPersonSwt.instance().getSpouse(personId);
		father = MPersonSwt.instance().getFather(personId);
		mother = MPersonSwt.instance().getMother(personId);
		children = MPersonSwt.instance().getChildren(personId);
		relatives = MPersonSwt.instance().getOtherRelatives(personId);
		// The date text of these sums may be only a year, which the donation label provider
		// handles separately.
		donations = MDonation.listMyDonationsSumByYear(personId);
	}

	/**
	 * Returns the SWT Table wrapped by the TableEx, not the TableEx itself.
	 */
	public Table getTblEvents() {
		return tblEvents.getTable();
	}

	/**
	 * Returns the SWT Table inside the children TableEx.
	 */
	public Table getTblChildren() {
		return tblChildren.getTable();
	}

	public Text getTxtFather() {
		return txtFather;
	}

	public Text getTxtMother() {
		return txtMother;
	}

	public Text getTxtSpouse() {
		return txtSpouse;
	}

	public DomPerson getFather() {
		return father;
	}

	public DomPerson getMother() {
		return mother;
	}

	public DomPerson getSpouse() {
		return spouse;
	}

	public DomTableViewer<DomShortEvent> getVwrEvents() {
		return vwrEvents;
	}

	public DomTableViewer<DomPerson> getVwrChildren() {
		return vwrChildren;
	}

	/**
	 * Returns the SWT Table inside the relatives TableEx.
	 */
	public Table getTblRelatives() {
		return tblRelatives.getTable();
	}

	public DomTableViewer<DomPersonWithRelationType> getVwrRelatives() {
		return vwrRelatives;
	}

}
