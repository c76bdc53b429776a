/*
 * An SWT panel that gathers advanced person-search criteria and copies them to and from a
 * PersonExpression. initControls builds a six-column group of label/field pairs next to a table of
 * searchable attributes, then calls updateControls to put year numbers on the two full-member
 * checkboxes. fillExp reads each control into the expression, treating combo index 0 as no filter
 * and joining the ids of used attributes into ";"-separated strings. loadExp does the reverse and
 * parses those strings back onto the attribute list from MAttribute. The setters fill the group,
 * event-type, donation-type and attribute sources, and loadExp selects stored ids and indexes
 * within what they supplied.
 */
package eelk.koguja.app.view;

import eelk.koguja.app.gui.FillDtpc;
import eelk.koguja.app.gui.FuzzyDatePickerSearch;
import eelk.koguja.app.util.util.ImageFactory;
import eelk.koguja.app.viewer.DomComboViewer;
import eelk.koguja.app.viewer.DomLabelProvider;
import eelk.koguja.app.viewer.DomTableViewer;
import eelk.koguja.lib.dao.MAttribute;
import eelk.koguja.lib.model.DomAttributeSearch;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomDonationType;
import eelk.koguja.lib.model.DomGroup;
import eelk.koguja.lib.search.PersonExpression;
import eelk.koguja.lib.util.DateProvider;
import eelk.koguja.lib.util.DateUtils;
import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.ServerDateProvider;
import eelk.koguja.lib.util.Util;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

/**
 * The panel listens to its own congregation, event-type and donation-type combos and its two sex
 * checkboxes, but widgetSelected acts only on the congregation combo and the sex checkboxes.
 */
public class VPersonSearchAdvanced extends VAdvancedSearch<PersonExpression> implements SelectionListener {
	/**
	 * Supplies the date whose year labels the full-member checkboxes; the default donation date
	 * set in initControls uses the local clock instead.
	 */
	private final DateProvider dateProvider = new ServerDateProvider();
	private Text txtSurename;
	private Text txtGivenName;
	private Text txtIdNumber;
	private Combo cmbCongregation;
	/**
	 * Starts disabled and is enabled by widgetSelected only while a congregation entry past index
	 * 0 is selected; fillExp reads its state whether it is enabled or not.
	 */
	private Button chkFullMemberLastYear;
	private Button chkFullMemberThisYear;
	private Text txtAgeBegin;
	private Text txtAgeEnd;
	private Button chkSexMale;
	private Button chkSexFemale;
	/**
	 * The day and month texts take at most two characters each and are parsed by Util.i into the
	 * from/to bounds of the birthday range.
	 */
	private Text txtDayOfBirthBegin;
	private Text txtDayOfBirthEnd;
	private Text txtMonthOfBirthBegin;
	private Text txtMonthOfBirthEnd;
	private Text txtPlace;
	private Text txtPostal;
	private Text txtNotes;
	private Combo cmbGroup;
	private Text txtDonationFrom;
	private Text txtDonationTo;
	/**
	 * Each fuzzy picker supplies both bounds of one criterion: getSqlDate becomes the "from" value
	 * and getSqlFuzzyDate the "to" value.
	 */
	private FuzzyDatePickerSearch dpcDonationDate;
	private FuzzyDatePickerSearch dpcDeathDate;
	private DomComboViewer<DomGroup> vwrGroup;
	private Combo cmbEventType;
	private FuzzyDatePickerSearch dpcEventDate;
	private Combo cmbDonationType;
	private DomComboViewer<DomDonationType> vwrDonationType;
	/**
	 * Its rows carry the used-in-search and yes flags that fillExp turns into the positive and
	 * negative attribute id lists.
	 */
	private DomTableViewer<DomAttributeSearch> vwrAttributes;

	/**
	 * Same as the two-argument constructor with style SWT.NONE.
	 */
	public VPersonSearchAdvanced(Composite parent) {
		super(parent, SWT.NONE);
	}

	public VPersonSearchAdvanced(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * GridLayout places children in creation order, so the order of the blocks below is the order
	 * of the form; moving a block moves its field to another cell.
	 */
	protected void initControls() {
		// Two columns: the person criteria group on the left and the attributes group on the
		// right.
		setLayout(new GridLayout(2, false));

		// group - person
		Group grpPerson = new Group(this, SWT.NONE);
		grpPerson.setText(Resources.getString("VPersonSearchAdvanced.grpPerson"));
		// Six columns hold three label/field pairs per row.
		grpPerson.setLayout(new GridLayout(6, false));
		GridData gdata = new GridData(GridData.FILL_HORIZONTAL);
		grpPerson.setLayoutData(gdata);
		grpPerson.pack();

		// group - attributes
		Group grpAttributes = new Group(this, SWT.NONE);
		grpAttributes.setText(Resources.getString("VPersonSearchAdvanced.grpAttributes"));
		grpAttributes.setLayout(new GridLayout(1, false));
		gdata = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL);
		// The attributes group's height hint is read from the person group's size as computed by
		// the pack call above.
		gdata.heightHint = grpPerson.getSize().y;
		grpAttributes.setLayoutData(gdata);

		// table - attributes
		int style = SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL;
		Table tblAttributes = new Table(grpAttributes, style);
		tblAttributes.setHeaderVisible(true);
		tblAttributes.setLinesVisible(true);
		gdata = new GridData(GridData.FILL_BOTH);
		tblAttributes.setLayoutData(gdata);
		// table - attributes - colUsage
		TableColumn colUsage = new TableColumn(tblAttributes, SWT.CENTER);
		colUsage.setText(Resources.getString("VPersonSearchAdvanced.colUsage"));
		colUsage.pack();
		// table - attributes - colAttributes
		TableColumn colAttributes = new TableColumn(tblAttributes, SWT.LEFT);
		colAttributes.setText(Resources.getString("VPersonSearchAdvanced.colAttributes"));
		colAttributes.pack();

		// Column 0 shows only an image and column 1 only the attribute name; a null element gets
		// empty text and no image.
		DomLabelProvider<DomAttributeSearch> labelProvider = new DomLabelProvider<DomAttributeSearch>() {
			public String getColumnText(Object element, int columnIndex) {
				if (element == null) {
					return "";
				}
				DomAttributeSearch attr = (DomAttributeSearch) element;
				switch (columnIndex) {
				case 0:
					// No text in the usage column, so only the image from getColumnImage shows
					// there.
					return null;
				case 1:
					return attr.getName();
				default:
					return "";
				}
			}

			public Image getColumnImage(Object element, int columnIndex) {
				if (element == null) {
					return null;
				}
				DomAttributeSearch attr = (DomAttributeSearch) element;
				switch (columnIndex) {
				case 0:
					// Three states: unused gives no image, used with yes gives a check mark, used
					// without yes gives a red X.
					return attr.isUsedInSearch() ? (attr.isYes() ? ImageFactory.getImage(ImageFactory.ImageCollection.CHECK)
							: ImageFactory.getImage(ImageFactory.ImageCollection.REDX)) : null;
				case 1:
					return null;
				default:
					return null;
				}
			}
		};
		vwrAttributes = new DomTableViewer<DomAttributeSearch>(tblAttributes, labelProvider);
		TableViewer tableViewer = (TableViewer) vwrAttributes.getViewer();
		// Property names pair with the cell editors by position, so the checkbox editor belongs to
		// the usage column and the name column has no editor.
		tableViewer.setColumnProperties(new String[] { "used_in_search", "name" });
		tableViewer.setCellEditors(new CellEditor[] { new CheckboxCellEditor(tblAttributes), null });

		// lblSurename
		Label lblSurename = new Label(grpPerson, SWT.NONE);
		lblSurename.setText(Resources.getString("VPersonSearchAdvanced.lblSurename"));
		lblSurename.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		// txtSurename
		txtSurename = new Text(grpPerson, SWT.SINGLE | SWT.BORDER);
		txtSurename.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// lblGivenName
		Label lblGivenName = new Label(grpPerson, SWT.NONE);
		lblGivenName.setText(Resources.getString("VPersonSearchAdvanced.lblGivenName"));
		lblGivenName.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		// txtGivenName
		txtGivenName = new Text(grpPerson, SWT.SINGLE | SWT.BORDER);
		txtGivenName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// lblPlace
		Label lblPlace = new Label(grpPerson, SWT.NONE);
		lblPlace.setText(Resources.getString("VPersonSearchAdvanced.lblPlace"));
		lblPlace.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		// txtPlace
		txtPlace = new Text(grpPerson, SWT.SINGLE | SWT.BORDER);
		txtPlace.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// lblGroup
		Label lblGroup = new Label(grpPerson, SWT.NONE);
		lblGroup.setText(Resources.getString("VPersonSearchAdvanced.lblGroup"));
		lblGroup.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		// cmbGroup
		cmbGroup = new Combo(grpPerson, Combo.LIMIT);
		cmbGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The viewer maps combo entries to DomGroup objects; its source comes from setGroups, and
		// fillExp treats index 0 as no group.
		vwrGroup = new DomComboViewer<DomGroup>(cmbGroup);

		// lblIdNumber
		Label lblIdNumber = new Label(grpPerson, SWT.NONE);
		lblIdNumber.setText(Resources.getString("VPersonSearchAdvanced.lblIdNumber"));
		lblIdNumber.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		// txtIdNumber
		txtIdNumber = new Text(grpPerson, SWT.SINGLE | SWT.BORDER);
		txtIdNumber.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// lblPostal
		Label lblPostal = new Label(grpPerson, SWT.NONE);
		lblPostal.setText(Resources.getString("VPersonSearchAdvanced.lblPostal"));
		lblPostal.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		// txtPostal
		txtPostal = new Text(grpPerson, SWT.SINGLE | SWT.BORDER);
		txtPostal.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// lblCongregation
		Label lblCongregation = new Label(grpPerson, SWT.NONE);
		lblCongregation.setText(Resources.getString("VPersonSearchAdvanced.lblCongregation"));
		lblCongregation.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		// cmbCongregation
		cmbCongregation = new Combo(grpPerson, Combo.LIMIT);
		cmbCongregation.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Changing the congregation makes widgetSelected enable or disable the two full-member
		// checkboxes.
		cmbCongregation.addSelectionListener(this);
		vwrCongregation = new DomComboViewer<DomCongregation>(cmbCongregation);

		// chkFullMemberLastYear and chkFullMemberThisYear
		Composite cmp = new Composite(grpPerson, SWT.NONE);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 2;
		cmp.setLayoutData(gridData);
		cmp.setLayout(new GridLayout(2, true));
		chkFullMemberLastYear = new Button(cmp, SWT.CHECK);
		chkFullMemberLastYear.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Disabled at first because no congregation is selected yet.
		chkFullMemberLastYear.setEnabled(false);
		chkFullMemberThisYear = new Button(cmp, SWT.CHECK);
		chkFullMemberThisYear.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		chkFullMemberThisYear.setEnabled(false);

		// lblNotes
		Label lblNotes = new Label(grpPerson, SWT.NONE);
		lblNotes.setText(Resources.getString("VPersonSearchAdvanced.lblNotes"));
		lblNotes.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		// txtNotes
		txtNotes = new Text(grpPerson, SWT.SINGLE | SWT.BORDER);
		txtNotes.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// lblBirthday
		Label lblBirthday = new Label(grpPerson, SWT.NONE);
		lblBirthday.setText(Resources.getString("VPersonSearchAdvanced.lblBirthday"));
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_CENTER);
		lblBirthday.setLayoutData(data);

		// pane for birthday
		Composite cmpBDayPane = new Composite(grpPerson, SWT.NONE);
		GridLayout bDayLayout = new GridLayout(5, false);
		bDayLayout.marginWidth = 0;
		bDayLayout.marginHeight = 0;
		cmpBDayPane.setLayout(bDayLayout);
		data = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_CENTER);
		cmpBDayPane.setLayoutData(data);

		// txtDayBegin
		GridData dataB = new GridData(GridData.FILL_HORIZONTAL);
		dataB.widthHint = 15;
		dataB.grabExcessHorizontalSpace = true;
		txtDayOfBirthBegin = new Text(cmpBDayPane, SWT.SINGLE | SWT.BORDER);
		txtDayOfBirthBegin.setLayoutData(dataB);

		// txtMonthBegin
		txtMonthOfBirthBegin = new Text(cmpBDayPane, SWT.SINGLE | SWT.BORDER);
		txtMonthOfBirthBegin.setLayoutData(dataB);

		// lblLine2
		Label lblLine2 = new Label(cmpBDayPane, SWT.NONE);
		lblLine2.setText("-");

		// txtDayEnd
		txtDayOfBirthEnd = new Text(cmpBDayPane, SWT.SINGLE | SWT.BORDER);
		txtDayOfBirthEnd.setLayoutData(dataB);

		// txtMonthEnd
		txtMonthOfBirthEnd = new Text(cmpBDayPane, SWT.SINGLE | SWT.BORDER);
		txtMonthOfBirthEnd.setLayoutData(dataB);
		// The limits stop typing past two characters but do not check that a day or month lies in
		// a valid range.
		txtMonthOfBirthBegin.setTextLimit(2);
		txtMonthOfBirthEnd.setTextLimit(2);
		txtDayOfBirthBegin.setTextLimit(2);
		txtDayOfBirthEnd.setTextLimit(2);

		// chkSexMale and chkSexFemale
		createSexComposite(grpPerson);

		// lblDeathDate
		Label lblDeathDate = new Label(grpPerson, SWT.NONE);
		lblDeathDate.setText(Resources.getString("VPersonSearchAdvanced.lblDeathDate"));
		lblDeathDate.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		// dpcDeathDate
		dpcDeathDate = new FuzzyDatePickerSearch(grpPerson, SWT.BORDER);
		// The picker is a composite, so its inner three-column layout with no margins is set here
		// from outside.
		GridLayout deathLayout = new GridLayout(3, false);
		deathLayout.marginWidth = 0;
		deathLayout.marginHeight = 0;
		GridData deathDateData = new GridData(GridData.FILL_HORIZONTAL);
		deathDateData.grabExcessHorizontalSpace = true;
		dpcDeathDate.setLayout(deathLayout);
		dpcDeathDate.setLayoutData(deathDateData);

		// lblDonation
		Label lblDonation = new Label(grpPerson, SWT.NONE);
		lblDonation.setText(Resources.getString("VPersonSearchAdvanced.lblDonation"));
		lblDonation.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		// txtDonationFrom and txtDonationTo
		Composite donation = new Composite(grpPerson, SWT.NONE);
		GridLayout donLayout2 = new GridLayout(3, false);
		donLayout2.marginWidth = 0;
		donLayout2.marginHeight = 0;
		donation.setLayout(donLayout2);
		donation.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// txtDonationFrom
		GridData donData = new GridData(GridData.FILL_HORIZONTAL);
		donData.grabExcessHorizontalSpace = true;
		donData.widthHint = 5;
		txtDonationFrom = new Text(donation, SWT.SINGLE | SWT.BORDER);
		// Each amount text takes at most twelve characters; fillExp parses it with
		// Util.strToFloat.
		txtDonationFrom.setTextLimit(12);
		txtDonationFrom.setLayoutData(donData);

		// lblLine3
		Label lblLine3 = new Label(donation, SWT.NONE);
		lblLine3.setText("-");

		// txtDonationTo
		txtDonationTo = new Text(donation, SWT.SINGLE | SWT.BORDER);
		txtDonationTo.setTextLimit(12);
		txtDonationTo.setLayoutData(donData);

		// lblDonationDate
		Label lblDonationDate = new Label(grpPerson, SWT.NONE);
		lblDonationDate.setText(Resources.getString("VPersonSearchAdvanced.lblDonationDate"));
		lblDonationDate.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		// dpcDonationDate
		dpcDonationDate = new FuzzyDatePickerSearch(grpPerson, SWT.BORDER);
		GridLayout donLayout = new GridLayout(3, false);
		donLayout.marginWidth = 0;
		donLayout.marginHeight = 0;
		dpcDonationDate.setLayout(donLayout);
		GridData donDateData = new GridData(GridData.FILL_HORIZONTAL);
		donDateData.grabExcessVerticalSpace = false;
		dpcDonationDate.setLayoutData(donDateData);

		// lblAge
		Label lblAge = new Label(grpPerson, SWT.NONE);
		lblAge.setText(Resources.getString("VPersonSearchAdvanced.lblAge"));
		lblAge.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		// Composite age
		Composite age = new Composite(grpPerson, SWT.NONE);
		GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		age.setLayout(layout);
		age.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// txtAgeBegin
		GridData ageData = new GridData(GridData.FILL_HORIZONTAL);
		ageData.widthHint = 5;
		ageData.grabExcessHorizontalSpace = true;
		txtAgeBegin = new Text(age, SWT.SINGLE | SWT.BORDER);
		txtAgeBegin.setLayoutData(ageData);

		// label around age
		Label lblLine1 = new Label(age, SWT.NONE);
		lblLine1.setText("-");

		// txtAgeEnd
		txtAgeEnd = new Text(age, SWT.SINGLE | SWT.BORDER);
		txtAgeEnd.setLayoutData(ageData);

		// cmbDonationType
		createDonationTypeFields(grpPerson);

		// cmbEventType
		Label lblEventType = new Label(grpPerson, SWT.NONE);
		lblEventType.setText(Resources.getString("VPersonSearchAdvanced.lblEventType"));
		lblEventType.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		cmbEventType = new Combo(grpPerson, Combo.LIMIT);
		cmbEventType.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Registered with the listener, but widgetSelected takes no action for this combo.
		cmbEventType.addSelectionListener(this);

		// dpcEventDate
		Label lblEventDate = new Label(grpPerson, SWT.NONE);
		lblEventDate.setText(Resources.getString("VPersonSearchAdvanced.lblEventDate"));
		lblEventDate.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		dpcEventDate = new FuzzyDatePickerSearch(grpPerson, SWT.BORDER);
		GridLayout eventLayout = new GridLayout(3, false);
		eventLayout.marginWidth = 0;
		eventLayout.marginHeight = 0;
		GridData eventDateData = new GridData(GridData.FILL_HORIZONTAL);
		eventDateData.grabExcessHorizontalSpace = true;
		dpcEventDate.setLayout(eventLayout);
		dpcEventDate.setLayoutData(eventDateData);

		// The default donation date is 1 January of the current local year: any day in year N
		// gives 1 January N, which goes with the donation picker to FillDtpc.
		Calendar defaultDate = Calendar.getInstance();
		defaultDate.setTime(new Date());
		defaultDate.set(Calendar.MONTH, Calendar.JANUARY);
		defaultDate.set(Calendar.DAY_OF_MONTH, 1);
		new FillDtpc(dpcDonationDate, defaultDate.getTime());

		// finish
		updateControls();
		return;
	}

	/**
	 * Adds the sex label and a three-column composite with two checkboxes, both reporting to
	 * widgetSelected, which clears the other box on each click.
	 */
	private void createSexComposite(Group parent) {
		// lblSex
		Label lblSex = new Label(parent, SWT.NONE);
		lblSex.setText(Resources.getString("VPersonSearchAdvanced.lblSex"));
		lblSex.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_END));

		// chkSexMale and chkSexFemale
		Composite sexComposite = new Composite(parent, SWT.NONE);
		GridLayout sexLayout = new GridLayout(3, false);
		sexLayout.marginWidth = 0;
		sexLayout.marginHeight = 0;
		sexComposite.setLayout(sexLayout);
		sexComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// chkSexMale
		chkSexMale = new Button(sexComposite, SWT.CHECK);
		chkSexMale.setText(Resources.getString("VPersonSearchAdvanced.chkSexMale"));
		chkSexMale.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
		chkSexMale.addSelectionListener(this);
		// chkSexFemale
		chkSexFemale = new Button(sexComposite, SWT.CHECK);
		chkSexFemale.setText(Resources.getString("VPersonSearchAdvanced.chkSexFemale"));
		chkSexFemale.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		chkSexFemale.addSelectionListener(this);
	}

	/**
	 * Adds the donation-type label and combo; vwrDonationType wraps the combo and gets its source
	 * from setDonationTypes.
	 */
	private void createDonationTypeFields(Group parent) {
		// lblDonationType
		Label lblDonationType = new Label(parent, SWT.NONE);
		lblDonationType.setText(Resources.getString("VPersonSearchAdvanced.lblDonationType"));
		lblDonationType.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_END));

		cmbDonationType = new Combo(parent, Combo.LIMIT);
		cmbDonationType.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cmbDonationType.addSelectionListener(this);
		vwrDonationType = new DomComboViewer<DomDonationType>(cmbDonationType);
	}

	/**
	 * Control values are transfered into model
	 * 
	 * @param exp
	 */
	public void fillExp(PersonExpression exp) {
		// A null expression leaves nothing to fill.
		if (exp == null) {
			return;
		}
		// Free-text fields pass through Util.c before they are stored.
		exp.lastName.setValue(Util.c(txtSurename.getText()));
		exp.firstName.setValue(Util.c(txtGivenName.getText()));
		exp.code.setValue(Util.c(txtIdNumber.getText()));
		// The congregation id is stored only when the viewer has a selected object and the combo
		// index is above 0; index 0 or no selection stores null.
		DomCongregation congregation = vwrCongregation.getSelectedObject();
		exp.congregation.setValue((congregation != null && cmbCongregation.getSelectionIndex() > 0) ? congregation
				.getId() : null);
		// Both full-member flags are written even while their checkboxes are disabled.
		exp.fullMemberLastYear.setValue(chkFullMemberLastYear.getSelection());
		exp.fullMemberThisYear.setValue(chkFullMemberThisYear.getSelection());
		// Age and birthday fields pass through Util.i; the ranges are neither checked nor
		// reordered, so a "from" larger than the "to" is stored as typed.
		exp.ageFrom.setValue(Util.i(txtAgeBegin.getText()));
		exp.ageTo.setValue(Util.i(txtAgeEnd.getText()));
		exp.dayOfBirthFrom.setValue(Util.i(txtDayOfBirthBegin.getText()));
		exp.dayOfBirthTo.setValue(Util.i(txtDayOfBirthEnd.getText()));
		exp.monthOfBirthFrom.setValue(Util.i(txtMonthOfBirthBegin.getText()));
		exp.monthOfBirthTo.setValue(Util.i(txtMonthOfBirthEnd.getText()));
		exp.city.setValue(Util.c(txtPlace.getText()));
		exp.postcode.setValue(Util.c(txtPostal.getText()));
		exp.comment.setValue(Util.c(txtNotes.getText()));

		DomGroup group = vwrGroup.getSelectedObject();
		exp.group.setValue((group != null && cmbGroup.getSelectionIndex() > 0) ? group.getId() : null);
		// Donation amounts are parsed by Util.strToFloat.
		exp.donationFrom.setValue(Util.strToFloat(txtDonationFrom.getText()));
		exp.donationTo.setValue(Util.strToFloat(txtDonationTo.getText()));
		// One picker gives both ends of the donation date range.
		exp.donationDateFrom.setValue(dpcDonationDate.getSqlDate());
		exp.donationDateTo.setValue(dpcDonationDate.getSqlFuzzyDate());
		DomDonationType donationType = vwrDonationType.getSelectedObject();
		exp.donationType.setValue((donationType != null && cmbDonationType.getSelectionIndex() > 0) ? donationType
				.getId() : null);
		exp.deathDateFrom.setValue(dpcDeathDate.getSqlDate());
		exp.deathDateTo.setValue(dpcDeathDate.getSqlFuzzyDate());
		// The event type is stored as the combo index, not the text. With types [A, B],
		// setEventTypes makes the items ["", A, B], so choosing B stores 2, while the blank entry
		// (0) or no selection (-1) stores null.
		exp.eventType.setValue(cmbEventType.getSelectionIndex() <= 0 ? null : cmbEventType.getSelectionIndex());
		exp.eventDateFrom.setValue(dpcEventDate.getSqlDate());
		exp.eventDateTo.setValue(dpcEventDate.getSqlFuzzyDate());

		// Male is stored as 0, female as 1 and neither as null; if both were checked, male would
		// win.
		if (chkSexMale.getSelection()) {
			exp.sex.setValue(0);
		} else if (chkSexFemale.getSelection()) {
			exp.sex.setValue(1);
		} else {
			exp.sex.setValue(null);
		}
		// Each row marked used adds its id and ";" to one of two strings, depending on isYes. For
		// rows 3 (used, yes), 5 (unused) and 7 (used, no) this gives positive "3;" and negative
		// "7;".
		List<DomAttributeSearch> modified = vwrAttributes.getSource();
		StringBuilder positiveAttr = new StringBuilder();
		StringBuilder negativeAttr = new StringBuilder();
		for (DomAttributeSearch element : modified) {
			if (element.isUsedInSearch() && element.isYes()) {
				positiveAttr.append(element.getId()).append(";");
			}
			if (element.isUsedInSearch() && !element.isYes()) {
				negativeAttr.append(element.getId()).append(";");
			}
		}
		// Both id strings pass through Util.c before they are stored.
		exp.positiveAttributes.setValue(Util.c(positiveAttr.toString()));
		exp.negativeAttributes.setValue(Util.c(negativeAttr.toString()));
		return;
	}

	/**
	 * model values are transfered into controls
	 * 
	 * @param exp
	 */
	public void loadExp(PersonExpression exp) {
		// A null expression leaves every control unchanged.
		if (exp == null) {
			return;
		}
		txtSurename.setText(Util.d(exp.lastName.getValue()));
		txtGivenName.setText(Util.d(exp.firstName.getValue()));
		txtIdNumber.setText(Util.d(exp.code.getValue()));
		// The congregation is selected by its stored id through the viewer.
		vwrCongregation.setSelectedObject(exp.congregation.getValue());
		// The full-member checks are restored only when a congregation id is present, and a null
		// Boolean counts as unchecked; without a congregation both are cleared.
		if (exp.congregation.getValue() == null) {
			chkFullMemberLastYear.setSelection(false);
			chkFullMemberThisYear.setSelection(false);
		} else {
			if (exp.fullMemberLastYear.getValue() == null) {
				chkFullMemberLastYear.setSelection(false);
			} else {
				chkFullMemberLastYear.setSelection(exp.fullMemberLastYear.getValue());
			}
			if (exp.fullMemberThisYear.getValue() == null) {
				chkFullMemberThisYear.setSelection(false);
			} else {
				chkFullMemberThisYear.setSelection(exp.fullMemberThisYear.getValue());
			}
		}
		// Integer fields are turned back into text with Util.dInt.
		txtAgeBegin.setText(Util.dInt(exp.ageFrom.getValue()));
		txtAgeEnd.setText(Util.dInt(exp.ageTo.getValue()));
		txtDayOfBirthBegin.setText(Util.dInt(exp.dayOfBirthFrom.getValue()));
		txtMonthOfBirthBegin.setText(Util.dInt(exp.monthOfBirthFrom.getValue()));
		txtDayOfBirthEnd.setText(Util.dInt(exp.dayOfBirthTo.getValue()));
		txtMonthOfBirthEnd.setText(Util.dInt(exp.monthOfBirthTo.getValue()));
		txtPlace.setText(Util.d(exp.city.getValue()));
		txtPostal.setText(Util.d(exp.postcode.getValue()));
		txtNotes.setText(Util.d(exp.comment.getValue()));
		txtDonationFrom.setText(Util.floatToStr(exp.donationFrom.getValue()));
		txtDonationTo.setText(Util.floatToStr(exp.donationTo.getValue()));
		dpcDonationDate.setDate(exp.donationDateFrom.getValue());
		dpcDonationDate.setFuzzyDate(exp.donationDateTo.getValue());
		vwrDonationType.setSelectedObject(exp.donationType.getValue());
		dpcDeathDate.setDate(exp.deathDateFrom.getValue());
		dpcDeathDate.setFuzzyDate(exp.deathDateTo.getValue());
		// The stored index is selected directly, so it only means the same type if setEventTypes
		// got the same list order as when the expression was filled; null selects the blank entry
		// 0.
		if (exp.eventType.getValue() != null) {
			cmbEventType.select(exp.eventType.getValue());
		} else {
			cmbEventType.select(0);
		}
		dpcEventDate.setDate(exp.eventDateFrom.getValue());
		dpcEventDate.setFuzzyDate(exp.eventDateTo.getValue());

		// Only 0 and 1 are recognised; null or any other value clears both sex checkboxes.
		if (exp.sex.getValue() != null && (exp.sex.getValue() == 0 || exp.sex.getValue() == 1)) {
			if (exp.sex.getValue() == 0) {
				chkSexMale.setSelection(true);
				chkSexFemale.setSelection(false);
			} else if (exp.sex.getValue() == 1) {
				chkSexFemale.setSelection(true);
				chkSexMale.setSelection(false);
			}
		} else {
			chkSexMale.setSelection(false);
			chkSexFemale.setSelection(false);
		}

		// Disables the full-member boxes when no congregation past index 0 is selected; nothing
		// here enables them otherwise, so they keep their earlier enabled state.
		if (vwrCongregation.getSelectedObject() == null || cmbCongregation.getSelectionIndex() <= 0) {
			chkFullMemberLastYear.setEnabled(false);
			chkFullMemberThisYear.setEnabled(false);
		}
		vwrGroup.setSelectedObject(exp.group.getValue());

		// The flags are rebuilt on the list returned by MAttribute, which replaces whatever
		// setAttributes gave the table; every row is reset first so flags from an earlier load do
		// not remain.
		List<DomAttributeSearch> atrList = MAttribute.instance().getCashedSearchAttributes();
		for (DomAttributeSearch attribute : atrList) {
			attribute.setUsedInSearch(false);
		}
		String attributes = exp.negativeAttributes.getValue();
		if (attributes != null) {
			// StringTokenizer skips empty tokens, so the trailing ";" that fillExp writes yields
			// no empty id; a non-numeric token makes Integer.parseInt throw NumberFormatException.
			StringTokenizer tokenizer = new StringTokenizer(attributes, ";");
			while (tokenizer.hasMoreTokens()) {
				int attrId = Integer.parseInt(tokenizer.nextToken());
				for (DomAttributeSearch attribute : atrList) {
					if (attribute.getId() == attrId) {
						attribute.setUsedInSearch(true);
						attribute.setYes(false);
					}
				}
			}
		}
		// Positive ids are applied after negative ones, so an id found in both lists ends up used
		// with yes.
		attributes = exp.positiveAttributes.getValue();
		if (attributes != null) {
			StringTokenizer tokenizer = new StringTokenizer(attributes, ";");
			while (tokenizer.hasMoreTokens()) {
				int attrId = Integer.parseInt(tokenizer.nextToken());
				for (DomAttributeSearch attribute : atrList) {
					if (attribute.getId() == attrId) {
						attribute.setUsedInSearch(true);
						attribute.setYes(true);
					}
				}
			}
		}
		// The table gets the updated list, and refresh redraws the check and cross images.
		vwrAttributes.setSource(atrList);
		vwrAttributes.getViewer().refresh();
	}

	/**
	 * Returns a new, empty PersonExpression on each call.
	 */
	public PersonExpression createExp() {
		return new PersonExpression();
	}

	public void setGroups(List<DomGroup> groups) {
		vwrGroup.setSource(groups);
		return;
	}

	/**
	 * Inserts a blank entry at index 0 of the caller's own list, which is the entry fillExp treats
	 * as no event type. Passing the same list again adds another blank and shifts every stored
	 * index by one, and an unmodifiable list makes add throw UnsupportedOperationException.
	 */
	public void setEventTypes(List<String> eventTypes) {
		eventTypes.add(0, "");
		String[] items = new String[eventTypes.size()];
		eventTypes.toArray(items);
		cmbEventType.setItems(items);
		return;
	}

	/**
	 * Sets the table rows directly; a later loadExp replaces them with the list from MAttribute.
	 */
	public void setAttributes(List<DomAttributeSearch> attributes) {
		vwrAttributes.setSource(attributes);
		return;
	}

	/**
	 * For the congregation combo, the full-member boxes are enabled only while a real entry past
	 * index 0 is chosen. Clicking either sex box clears the other, whether the click checked or
	 * unchecked it, so at most one stays checked.
	 */
	public void widgetSelected(SelectionEvent e) {
		if (cmbCongregation == e.getSource()) {
			boolean fullMemberEnabled = vwrCongregation.getSelectedObject() != null && cmbCongregation.getSelectionIndex() > 0;
			chkFullMemberLastYear.setEnabled(fullMemberEnabled);
			chkFullMemberThisYear.setEnabled(fullMemberEnabled);
		} else if (chkSexMale == e.getSource()) {
			chkSexFemale.setSelection(false);
		} else if (chkSexFemale == e.getSource()) {
			chkSexMale.setSelection(false);
		}
		return;
	}

	/**
	 * Default selection events, such as pressing Enter in a combo, are ignored.
	 */
	public void widgetDefaultSelected(SelectionEvent e) {
		return;
	}

	/**
	 * Marks this panel as the person search mode.
	 */
	public VMain.SearchMode getMode() {
		return VMain.SearchMode.PERSON;
	}

	public void updateControls() {
		// The year comes from the server date provider and falls back to the local clock when the
		// provider or its date is null.
		Date date = dateProvider != null ? dateProvider.getDate() : null;
		date = date != null ? date : Calendar.getInstance().getTime();

		// Java evaluates left to right, so the year minus one is computed before the string
		// concatenation: year N gives the labels "N-1 " and "N " followed by the full-member text.
		chkFullMemberLastYear.setText(DateUtils.getYear(date) - 1 + " "
				+ Resources.getString("VPersonSearchAdvanced.chkFullMember"));
		chkFullMemberThisYear.setText(DateUtils.getYear(date) + " "
				+ Resources.getString("VPersonSearchAdvanced.chkFullMember"));
		return;
	}

	protected void fillStandardList() {
	}

	/**
	 * Package-private setter for the donation-type combo's source; fillExp treats index 0 as no
	 * donation type.
	 */
	void setDonationTypes(List<DomDonationType> donationTypes) {
		vwrDonationType.setSource(donationTypes);
		return;
	}

}
