/*
 * Builds the advanced donation search form. A donor group holds person, group and anonymous radio
 * buttons that switch between the name fields and the group combo; a donation group holds a date,
 * a congregation and an amount range; an optional history date range sits below them. fillExp
 * copies the widget state into a DonationExpression and loadExp writes one back, encoding the
 * donor kind as 0 for person, 1 for group and 2 for anonymous. checkButtons keeps the enabled
 * widgets in line with the chosen radio and runs on every radio selection event. The group list
 * comes in through setGroups, and setDefaults preselects the session's congregation.
 */
package eelk.koguja.app.view;

import eelk.koguja.app.gui.FillDtpc;
import eelk.koguja.app.gui.FuzzyDatePickerSearch;
import eelk.koguja.app.viewer.DomComboViewer;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomGroup;
import eelk.koguja.lib.search.DonationExpression;
import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.Util;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Specialized view for advanced donation search.
 *
 */
public class VDonationSearchAdvanced extends
        VAdvancedSearch<DonationExpression> implements SelectionListener {

    /**
     * The three radio buttons share the donor group as parent, which in SWT makes them mutually
     * exclusive.
     */
    private Button rdbPerson;
    private Button rdbGroup;
    private Button rdbAnonymus;
    private Text txtSurename;
    private Text txtGivenName;
    private Combo cmbGroup;
    private FuzzyDatePickerSearch dpcDate;
    private Combo cmbCongregation;
    private Text txtAmountFrom;
    private Text txtAmountTo;

    private Button searchHistory;
    private FuzzyDatePickerSearch dpcHistory;
    private DomComboViewer<DomGroup> vwrGroups;

    public VDonationSearchAdvanced(Composite parent) {
        this(parent, SWT.NONE);
    }

    public VDonationSearchAdvanced(Composite parent, int style) {
        super(parent, style);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void initControls() {
        // Two equal-width columns: the donor and donation groups form the first row, then an empty
        // cell and the history row form the second.
        setLayout(new GridLayout(2, true));

        // donor
        Group grpDonator = new Group(this, SWT.NONE);
        grpDonator.setText(Resources.getString("VDonationSearchAdvanced.grpDonator"));
        // Three columns: radio, label, name fields. The group radio spans two cells so its combo
        // lines up under the name fields.
        grpDonator.setLayout(new GridLayout(3, false));
        grpDonator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_FILL));

        // donation
        Group grpDonation = new Group(this, SWT.NONE);
        grpDonation.setText(Resources.getString("VDonationSearchAdvanced.grpDonation"));
        grpDonation.setLayout(new GridLayout(2, false));
        grpDonation.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_FILL));


        // Radio Person
        rdbPerson = new Button(grpDonator, SWT.RADIO);
        rdbPerson.setText(Resources.getString("VDonationSearchAdvanced.rdbPerson"));
        GridData data = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
        rdbPerson.setLayoutData(data);

        // Surename
        Label lblSurename = new Label(grpDonator, SWT.NONE);
        lblSurename.setText(Resources.getString("VDonationSearchAdvanced.lblSurename"));
        lblSurename.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

        // Name frame 
        Composite cmpName = new Composite(grpDonator, SWT.NONE);
        GridLayout layout = new GridLayout(3, false);
        layout.marginWidth = layout.marginHeight = 0;
        cmpName.setLayout(layout);
        cmpName.setLayoutData(new GridData(GridData.FILL_BOTH));

        // Surename
        data = new GridData(GridData.FILL_HORIZONTAL);
        data.grabExcessHorizontalSpace = true;
        data.widthHint = 20;

        txtSurename = new Text(cmpName, SWT.BORDER | SWT.SINGLE);
        txtSurename.setLayoutData(data);
        // Given name
        Label lblGivenName = new Label(cmpName, SWT.NONE);
        lblGivenName.setText(Resources.getString("VDonationSearchAdvanced.lblGivenName"));
        lblGivenName.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

        txtGivenName = new Text(cmpName, SWT.BORDER | SWT.SINGLE);
        txtGivenName.setLayoutData(data);

        // Radio group
        rdbGroup = new Button(grpDonator, SWT.RADIO);
        rdbGroup.setText(Resources.getString("VDonationSearchAdvanced.rdbGroup"));
        data = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
        data.horizontalSpan = 2;
        rdbGroup.setLayoutData(data);

        // Read-only, so only entries from the list supplied by setGroups can be chosen.
        cmbGroup = new Combo(grpDonator, SWT.READ_ONLY);
        cmbGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // Anonymus
        rdbAnonymus = new Button(grpDonator, SWT.RADIO);
        rdbAnonymus.setText(Resources.getString("VDonationSearchAdvanced.rdbAnonymus"));
        rdbAnonymus.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));

        // Contents of donation

        Label lblDate = new Label(grpDonation, SWT.NONE);
        lblDate.setText(Resources.getString("VDonationSearchAdvanced.lblDate"));
        lblDate.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

        dpcDate = new FuzzyDatePickerSearch(grpDonation, SWT.BORDER);
        GridLayout layout2 = new GridLayout(3, false);
        layout2.marginWidth = 0;
        layout2.marginHeight = 0;
        dpcDate.setLayout(layout2);
        GridData gData = new GridData(GridData.FILL_HORIZONTAL);
        gData.widthHint = 110;
        dpcDate.setLayoutData(gData);
        data = new GridData(GridData.FILL_HORIZONTAL);
        data.grabExcessHorizontalSpace = true;
        data.widthHint = 50;

        Label lblCongregation = new Label(grpDonation, SWT.NONE);
        lblCongregation.setText(Resources.getString("VDonationSearchAdvanced.lblCongregation"));
        lblCongregation.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
        
        cmbCongregation = new Combo(grpDonation, SWT.READ_ONLY);
        data = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
        data.widthHint = 50;
        cmbCongregation.setLayoutData(data);

        Label lblAmount = new Label(grpDonation, SWT.NONE);
        lblAmount.setText(Resources.getString("VDonationSearchAdvanced.lblAmount"));
        lblAmount.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
        
        Composite cmpAmount = new Composite(grpDonation, SWT.NONE);
        GridLayout layout3 = new GridLayout(3, false);
        layout3.marginWidth = 0;
        layout3.marginHeight = 0;
        cmpAmount.setLayout(layout3);
        cmpAmount.setLayoutData(new GridData(GridData.FILL_BOTH));
        
        txtAmountFrom = new Text(cmpAmount, SWT.BORDER | SWT.SINGLE);
        txtAmountFrom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        Label lblLine2 = new Label(cmpAmount, SWT.NONE);
        lblLine2.setText("-");
        
        txtAmountTo = new Text(cmpAmount, SWT.BORDER | SWT.SINGLE);
        txtAmountTo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Amount fields are limited to 12 characters; their text is converted by Util.strToFloat
        // in fillExp.
        txtAmountFrom.setTextLimit(12);
        txtAmountTo.setTextLimit(12);
        vwrCongregation = new DomComboViewer<DomCongregation>(cmbCongregation);

        vwrGroups = new DomComboViewer<DomGroup>(cmbGroup);

        // The empty label fills the first cell of the second row, which places the history
        // controls under the donation group.
        new Label(this, SWT.NONE);

        // Search History
        Composite cmpHistory = new Composite(this, SWT.NONE);
        GridLayout layout4 = new GridLayout(4, false);
        layout4.marginHeight = 0;
        layout4.marginWidth = 0;
        cmpHistory.setLayout(layout4);
        cmpHistory.setLayoutData(new GridData(GridData.FILL_BOTH));

        Label lblSearchHistory = new Label(cmpHistory, SWT.NONE);
        lblSearchHistory.setText(Resources.getString("VDonationSearchAdvanced.lblSearchHistory"));
        lblSearchHistory.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

        searchHistory = new Button(cmpHistory, SWT.CHECK);
        searchHistory.setLayoutData(new GridData());


        Label lblHistoryDate = new Label(cmpHistory, SWT.NONE);
        lblHistoryDate.setText(Resources.getString("VDonationSearchAdvanced.lblHistory"));
        lblHistoryDate.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

        dpcHistory = new FuzzyDatePickerSearch(cmpHistory, SWT.BORDER);
        GridLayout layout5 = new GridLayout(3, false);
        layout5.marginWidth = 0;
        layout5.marginHeight = 0;
        dpcHistory.setLayout(layout2);
        GridData gData1 = new GridData(GridData.FILL_HORIZONTAL);
        gData1.widthHint = 110;
        dpcHistory.setLayoutData(gData1);
        // The history date picker is enabled only while the checkbox is ticked, and the listener
        // below keeps the two in step.
        dpcHistory.setEnabled(searchHistory.getSelection());
        rdbPerson.addSelectionListener(this);
        rdbGroup.addSelectionListener(this);
        rdbAnonymus.addSelectionListener(this);
        searchHistory.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {
            }

            public void widgetSelected(SelectionEvent e) {
                dpcHistory.setEnabled(searchHistory.getSelection());
            }
        });
        // The date picker starts at January 1 of the current year: the calendar keeps today's year
        // and resets the month and day.
        Calendar defaultDate = Calendar.getInstance();
        defaultDate.setTime(new Date());
        defaultDate.set(Calendar.MONTH, Calendar.JANUARY);
        defaultDate.set(Calendar.DATE, 1);
        new FillDtpc(dpcDate,defaultDate.getTime());
        // Person is the default donor kind, and checkButtons then enables the name fields and
        // disables the group combo.
        rdbPerson.setSelection(true);

        checkButtons();
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        checkButtons();
    }

    public void widgetDefaultSelected(SelectionEvent e) {
    }

    /**
     * Leaving the person mode clears both name fields, and leaving the group mode clears the group
     * selection, so values from an inactive mode cannot leak into fillExp. If no radio is
     * selected, nothing changes.
     */
    public void checkButtons() {
        if (rdbPerson.getSelection()) {
            txtGivenName.setEnabled(true);
            txtSurename.setEnabled(true);
            cmbGroup.setEnabled(false);
            vwrGroups.setSelectedObject(null);
        } else if (rdbGroup.getSelection()) {
            txtGivenName.setEnabled(false);
            txtSurename.setEnabled(false);
            txtGivenName.setText("");
            txtSurename.setText("");
            cmbGroup.setEnabled(true);
        } else if (rdbAnonymus.getSelection()) {
            txtGivenName.setEnabled(false);
            txtSurename.setEnabled(false);
            cmbGroup.setEnabled(false);
            txtGivenName.setText("");
            txtSurename.setText("");
            vwrGroups.setSelectedObject(null);
        }
    }

    @Override
    public void fillExp(DonationExpression e) {
        // A null expression is ignored.
        if (e == null) {
            return;
        }
        if (rdbPerson.getSelection()) {
            // Names are filled only in person mode; the other modes leave lastName and firstName
            // untouched.
            e.donationFrom.setValue(0);
            e.lastName.setValue(Util.c(txtSurename.getText()));
            e.firstName.setValue(Util.c(txtGivenName.getText()));
        } else if (rdbGroup.getSelection()) {
            e.donationFrom.setValue(1);
            DomGroup g = vwrGroups.getSelectedObject();
            // A group id is set only when an object is selected and the combo index is above 0, so
            // the first entry counts as no group and gives null.
            e.group
                    .setValue(g != null && cmbGroup.getSelectionIndex() > 0 ? g
                            .getId() : null);
        } else if (rdbAnonymus.getSelection()) {
            e.donationFrom.setValue(2);
        } else {
            // No radio selected leaves the donor kind unset.
            e.donationFrom.setValue(null);
        }
        DomCongregation d = vwrCongregation.getSelectedObject();
        // A congregation is sent only when the viewer reports an id other than -1; otherwise the
        // filter is null.
        e.congregation
                .setValue((d != null && vwrCongregation.getSelectedObjectID() != -1) ? d.getId(): null);
        // One picker gives both ends of the range: its exact date is the lower bound and its fuzzy
        // date the upper bound. The history picker works the same way.
        e.dateFrom.setValue(dpcDate.getSqlDate());
        e.dateTo.setValue(dpcDate.getSqlFuzzyDate());
        e.amountFrom.setValue(Util.strToFloat(txtAmountFrom.getText()));
        e.amountTo.setValue(Util.strToFloat(txtAmountTo.getText()));
        // The history dates are written even when the checkbox is off; the searchHistory flag
        // records whether they apply.
        e.searchHistory.setValue(searchHistory.getSelection());
        e.historyFrom.setValue(dpcHistory.getSqlDate());
        e.historyTo.setValue(dpcHistory.getSqlFuzzyDate());

    }

    @Override
    public void loadExp(DonationExpression e) {
        if (e == null) {
            return;
        }
        // A null or 0 donor kind selects person, 1 selects group and 2 selects anonymous. Any
        // other value leaves the radios as they were. Enabled states are set here directly instead
        // of through checkButtons.
        if (e.donationFrom.getValue() != null
                && e.donationFrom.getValue() != 0) {
            if (e.donationFrom.getValue() == 2) {
                rdbAnonymus.setSelection(true);
                rdbPerson.setSelection(false);
                rdbGroup.setSelection(false);
                txtSurename.setEnabled(false);
                txtGivenName.setEnabled(false);
                cmbGroup.setEnabled(false);
            } else if (e.donationFrom.getValue() == 1) {
                rdbGroup.setSelection(true);
                rdbPerson.setSelection(false);
                rdbAnonymus.setSelection(false);
                txtSurename.setEnabled(false);
                txtGivenName.setEnabled(false);
                cmbGroup.setEnabled(true);
            }
        } else {
            rdbPerson.setSelection(true);
            rdbAnonymus.setSelection(false);
            rdbGroup.setSelection(false);
            txtSurename.setEnabled(true);
            txtGivenName.setEnabled(true);
            cmbGroup.setEnabled(false);
        }
        // Names, group and congregation are restored whatever the donor kind, so a group search
        // can still carry stored names into the disabled fields.
        txtSurename.setText(Util.d(e.lastName.getValue()));
        txtGivenName.setText(Util.d(e.firstName.getValue()));
        vwrGroups.setSelectedObject(e.group.getValue());
        vwrCongregation.setSelectedObject(e.congregation.getValue());
        dpcDate.setDate(e.dateFrom.getValue());
        dpcDate.setFuzzyDate(e.dateTo.getValue());
        txtAmountFrom.setText(Util.floatToStr(e.amountFrom.getValue()));
        txtAmountTo.setText(Util.floatToStr(e.amountTo.getValue()));
        // Only the checkbox state is restored here; the history picker keeps whatever enabled
        // state it already had.
        searchHistory.setSelection(e.searchHistory.getValue());
        dpcHistory.setDate(e.historyFrom.getValue());
        dpcHistory.setFuzzyDate(e.historyTo.getValue());
    }

    @Override
    public DonationExpression createExp() {
        // Each search starts from an empty expression that fillExp then fills.
        return new DonationExpression();
    }

    /**
     * Supplies the entries for the group combo; without this call the combo stays empty.
     */
    public void setGroups(List<DomGroup> groups) {
        vwrGroups.setSource(groups);
    }

    @Override
    public VMain.SearchMode getMode() {
        return VMain.SearchMode.DONATION;
    }

	/**
	 * Intentionally does nothing for donation searches.
	 */
	@Override
	protected void fillStandardList() {
	}

	@Override
	public void setDefaults() {
		// After the inherited defaults, the congregation whose name matches the session's
		// congregation is selected. If no entry matches, indexOf returns -1, which SWT's
		// Combo.select ignores.
		super.setDefaults();
		// selects current congregation by default
		cmbCongregation.select(cmbCongregation.indexOf(Session.congregation().getName()));
	}

}
