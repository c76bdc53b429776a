/*
 * An SWT form for creating or editing one donation record. load() fetches the stored donation, or
 * builds a new one for the session congregation, and loads the lookup lists for the combos.
 * refresh() pushes those lists and the donation's fields into the widgets, and collect() copies
 * the widgets back into the same DomDonation, checking required fields. save() then creates or
 * modifies it through MDonation. refresh() needs load() to have run first, since it reads the
 * lists, donation and donationCong that load() fills. The askCommentOnSave flag is cleared by
 * load() and raised by collect() whenever a field differs from the value already in the donation.
 */
package eelk.koguja.app.view;

import eelk.koguja.app.dao.dao.MGroupSwt;
import eelk.koguja.app.gui.DatePickerCombo;
import eelk.koguja.app.util.util.GuiUtil;
import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.app.viewer.DomComboViewer;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.dao.MCongregation;
import eelk.koguja.lib.dao.MDonation;
import eelk.koguja.lib.dao.MDonationMethod;
import eelk.koguja.lib.dao.MDonationType;
import eelk.koguja.lib.dao.MDonationUse;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomDonation;
import eelk.koguja.lib.model.DomDonationMethod;
import eelk.koguja.lib.model.DomDonationType;
import eelk.koguja.lib.model.DomDonationUse;
import eelk.koguja.lib.model.DomGroup;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.util.Currencies;
import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.Util;

import java.lang.reflect.InvocationTargetException;
import java.sql.Date;
import java.sql.SQLException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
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
 * Listens to its own radio buttons, combos and approx checkbox as a SelectionListener, and to
 * txtObject as a ModifyListener, so that enabling related controls stays in one place.
 */
public class VDonationEdit extends VEdit implements SelectionListener, ModifyListener
{
	/**
	 * Used only to report an SQLException while loading intended uses.
	 */
	private static final Logger logger = LogManager.getLogger(VDonationEdit.class);

	/**
	 * The record being edited; load() sets it, collect() fills it from the widgets and save()
	 * passes it to MDonation.
	 */
	private DomDonation donation;
	
	/**
	 * The type currently picked in cmbType, refreshed in refresh() and on each cmbType selection.
	 */
	private DomDonationType donationType;
	public DomDonationType getDonationType() { return donationType; }
	
	/**
	 * The donation's congregation, fetched by the donation's congregation id in load(); refresh()
	 * shows its name.
	 */
	private DomCongregation donationCong;
	public DomCongregation getDonationCong() { return donationCong; }

	// should be false when we just open the form (either a new donation to edit or search results)
	private boolean askCommentOnSave = true;
	/**
	 * collect() can raise this flag for any changed field; it stays raised until the next load(),
	 * or until collect() runs in add mode.
	 */
	public boolean askCommentOnSave() { return askCommentOnSave; }
	
	//for loading
	private int selectedCongregationId;
	/**
	 * Set by the runnable in updateIntendedUses() and checked after Operation.run returns; if the
	 * runnable never sets it, it keeps its earlier value.
	 */
	private boolean loadIntendedUsesSucceeded;
	/**
	 * Filled in load(); index 0 is a blank DomGroup added there so the combo offers an empty
	 * choice.
	 */
	private List<DomGroup> lstRegGroups;
	private List<DomDonationType> lstTypes;
	/**
	 * Null when loadIntendedUses() got congregation id -1; otherwise index 0 is a blank
	 * DomDonationUse.
	 */
	private List<DomDonationUse> lstIntendedUses;
	private List<DomDonationMethod> lstPaymentMethods;
	/**
	 * Each viewer wraps one combo built in initControls() and maps its entries to domain objects
	 * and their ids.
	 */
	private DomComboViewer<DomGroup> vwrRegGroups;
	private DomComboViewer<DomDonationType> vwrTypes;
	private DomComboViewer<DomDonationUse> vwrIntendedUses;
	private DomComboViewer<DomDonationMethod> vwrPaymentMethods;
	
	private Composite cmpBody;
	private Button rdbPerson;
	/**
	 * Person sub-view; its load, refresh and collect are chained from this view's methods.
	 */
	private VPersonData vwPerson;
	private Button rdbGroup;
	private Combo cmbRegGroup;
	private Text txtOtherGroup;
	private Button rdbAnonymous;
	private Text txtDocNr;
	private Combo cmbType;
	private Text txtCongregation;
	private DatePickerCombo dpcDate;
	private Text txtObject;
	private Text txtAmount;
	private Label lblAmountCurrency;
	private Button chkIsApprox;
	private Button chkIsTaxReturned;
	private Combo cmbPaymentMethod;
	private Text txtRemarks;
	private Text txtBook;
	private Text txtPage;
	
	/**
	 * Constructor that initializes portion of the screen
	 */
	public VDonationEdit(Composite parent) {
		// Delegates with SWT.NONE as the style.
		this(parent, SWT.NONE);
	}
	public VDonationEdit(Composite parent, int style)
	{
		super(parent, style);
	}
	
	//---------------------------------
	// CUSTOM
	//---------------------------------
	
	public DomDonation getDonation() { return donation; }
	/**
	 * Puts the person id into the person sub-view, selects the person radio and enables only the
	 * person controls, as if donationFrom were 0.
	 */
	public void setDonatingPersonId(Integer id) {
		vwPerson.setObjectID(id);
		rdbPerson.setSelection(true);
		setDonatorsEnabled(0);
	}
	
	//---------------------------------
	// OVERRIDE
	//---------------------------------
	
	@Override
	public void load(IProgressMonitor monitor) throws SQLException, ObjectNotFound
	{
		monitor.beginTask(Resources.getMsgString("Load.Loading"), 6);
		
		setMode(getObjectID() == null ? ISave.SaveMode.SaveAdd : ISave.SaveMode.SaveUpdate);
		// An existing id loads the stored donation and copies its person fields into vwPerson.
		// Otherwise a new donation gets the next doc number for the session congregation, today's
		// date and that congregation.
		if (getObjectID() != null) {
			setMode(ISave.SaveMode.SaveUpdate);
			donation = MDonation.instance().get(getObjectID());
			
			vwPerson.setPerson(donation.getPersonId(), donation.getPersonFirstName(),
					donation.getPersonLastName(), donation.getPersonBirthDate(), donation.getPersonCode());
		} else {
			setMode(ISave.SaveMode.SaveAdd);
			donation = new DomDonation();
			donation.setDocNr(MDonation.getNextDocNr(Session.congregation().getId()));
			// Current time in milliseconds converted to a java.sql.Date, the type the donation
			// stores.
			donation.setDonationDate(new Date(new java.util.Date().getTime()));
			donation.setCongregationId(Session.congregation().getId());
		}
		monitor.worked(1);
		
		// Groups come from the session congregation, not the donation's; a blank entry is put
		// first so the combo can show no group.
		lstRegGroups = MGroupSwt.listGroups(Session.congregation().getId());
		lstRegGroups.add(0, new DomGroup());
		monitor.worked(1);
		
		lstTypes = MDonationType.listDonationTypes(true);
		monitor.worked(1);
		
		// In update mode intended uses are loaded here; in add mode refresh() loads them through
		// updateIntendedUses() instead.
		if (getMode() == ISave.SaveMode.SaveUpdate) {
			loadIntendedUses(donation.getCongregationId());
		}
		monitor.worked(1);
		// Payment methods and the congregation are looked up by the donation's own congregation
		// id.
		lstPaymentMethods = MDonationMethod.listDonationMethods(donation.getCongregationId());
		monitor.worked(1);
		
		donationCong = MCongregation.instance().get(donation.getCongregationId());
		monitor.worked(1);
		
		// The person sub-view loads with the same monitor.
		vwPerson.load(monitor);
		monitor.worked(1);
		
		monitor.done();
		// Just-loaded data is unchanged, so no comment prompt is due until collect() sees a
		// change.
		askCommentOnSave = false;
	}

	@Override
	public void refresh()
	{
		// Intended uses are set last, in refreshIntendedUses(), after any reload done for add
		// mode.
		vwrRegGroups.setSource(lstRegGroups);
		vwrTypes.setSource(lstTypes);
		vwrPaymentMethods.setSource(lstPaymentMethods);
		
		txtDocNr.setText(Util.d(donation.getDocNr()));
		dpcDate.setDate(donation.getDonationDate());
		
		// A new donation preselects the first type only when that type reports getIsMbsDonation()
		// as true; intended uses are then loaded for the donation's congregation.
		if (getMode() == ISave.SaveMode.SaveAdd) {
			if (lstTypes.size() > 0 && lstTypes.get(0).getIsMbsDonation()) vwrTypes.setSelectedObject(lstTypes.get(0).getId());
			updateIntendedUses();
		} else if (donation != null) {
			if (donation.getDonationFrom() != null) {
				// donationFrom codes: 0 person, 1 group, 2 anonymous. For a group, a stored group
				// id selects the registered group; otherwise the free-text group name is shown.
				switch (donation.getDonationFrom()) {
					case 0:
						rdbPerson.setSelection(true);
						break;
					case 1:
						rdbGroup.setSelection(true);
						if (donation.getGroupId() != null) vwrRegGroups.setSelectedObject(donation.getGroupId());
						else txtOtherGroup.setText(Util.d(donation.getGroupName()));
						break;
					case 2:
						rdbAnonymous.setSelection(true);
						break;
					default:
						break;
				}
				// Only codes 0 to 2 change which donator controls are enabled;
				// setDonatorsEnabled() ignores any other value.
				setDonatorsEnabled(donation.getDonationFrom());
			}
			if (donation.getTypeId() != null) vwrTypes.setSelectedObject(donation.getTypeId());
			if (donation.getPaymentMethod() != null) vwrPaymentMethods.setSelectedObject(donation.getPaymentMethod());
			dpcDate.setDate(donation.getDonationDate());
			txtObject.setText(Util.d(donation.getDonationObject()));
			txtAmount.setText(Util.d(donation.getAmount() == null ? null : donation.getAmount().toString()));
			chkIsApprox.setSelection(donation.isApproxAmount());
			chkIsTaxReturned.setSelection(donation.isTaxReturned());
			txtRemarks.setText(Util.d(donation.getComment()));
			txtBook.setText(Util.d(donation.getBook()));
			txtPage.setText(Util.d(donation.getPage()));
		}
		
		// Read back from the viewer so donationType matches whatever the type combo now shows.
		donationType = vwrTypes.getSelectedObject();
		txtCongregation.setText(Util.d(getDonationCong().getName()));
		// The currency symbol depends on the donation date, so it is derived from the date
		// picker's current value.
		lblAmountCurrency.setText(Currencies.getCurrencySymbol(dpcDate.getDate()));
		
		// updateTaxReturned() also runs togglePayment(), so the amount and payment controls follow
		// the object text loaded above.
		updateTaxReturned();
		vwPerson.refresh();
		refreshIntendedUses();
	}
	
	/**
	 * Congregation id -1 leaves the list null, and the combo then gets a null source. Any other id
	 * loads that congregation's uses with a blank entry first, for no intended use. SQLException
	 * passes to the caller.
	 */
	private void loadIntendedUses(int congregationId) throws SQLException {
		if (congregationId == -1) {
			lstIntendedUses = null;
		} else {
			lstIntendedUses = MDonationUse.listDonationUses(congregationId);
			lstIntendedUses.add(0, new DomDonationUse());
		}
	}
	/**
	 * Reselects the donation's stored intended use, if any, after the source list is replaced.
	 */
	private void refreshIntendedUses() {
		vwrIntendedUses.setSource(lstIntendedUses);
		if (donation != null && donation.getIntendedUseId() != null)
			vwrIntendedUses.setSelectedObject(donation.getIntendedUseId());
	}
	
	/**
	 * Loads the intended uses of the donation's congregation in a progress operation and refreshes the combo
	 */
	private void updateIntendedUses() {
		// Loads intended uses inside a progress operation. On SQLException the runnable ends the
		// monitor, rolls back the session, shows the load error and records failure, so no
		// exception reaches this method.
		selectedCongregationId = donation.getCongregationId();
		
		Operation.run(getShell(), true, new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor)
					throws InvocationTargetException, InterruptedException {
				try {
					loadIntendedUses(selectedCongregationId);
					loadIntendedUsesSucceeded = true;
				} catch (SQLException ex) {
					monitor.done();
					Session.rollback();
					SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("Load"));
					loadIntendedUsesSucceeded = false;
				}
			}
		});
		
		// After a failed load the list is emptied so the combo shows no stale uses; a null list
		// stays null.
		if (!loadIntendedUsesSucceeded && lstIntendedUses != null) lstIntendedUses.clear();
		refreshIntendedUses();
	}
	
	@Override
	public boolean save(IProgressMonitor monitor) throws SQLException
	{
		// Add mode stores the id returned by create() as the object id; update mode modifies the
		// existing row.
		monitor.beginTask(Resources.getMsgString("Save.Saving"), 1);
		if (getMode().equals(ISave.SaveMode.SaveAdd))
			setObjectID(MDonation.instance().create(donation));
		else if (getMode().equals(ISave.SaveMode.SaveUpdate))
			MDonation.instance().modify(donation);
		monitor.worked(1);
		monitor.done();
		
		// objectID is the base-class field. A result of 0 or more counts as success and switches
		// to update mode, so saving the same form again modifies the row instead of creating a
		// second one.
		if (objectID >= 0) setMode(ISave.SaveMode.SaveUpdate);
		return (objectID >= 0);
	}

	@Override
	public boolean collect()
	{
		// Donator fields are collected first, then donation fields. The first failed check returns
		// false, and fields already copied stay in the donation.
		if (donation == null) donation = new DomDonation();
		if (!collectDonatorData()) return false;
		if (!collectDonationData()) return false;
		// New records never prompt for a comment, whatever collect() saw change.
		if (getMode() == ISave.SaveMode.SaveAdd) askCommentOnSave = false;
		return true;
	}
	
	/**
	 * Copies the selected donator kind into the donation. The group id and name are saved first
	 * because each branch overwrites them without comparing. If no radio is selected, it returns
	 * false without a message.
	 */
	private boolean collectDonatorData() {
		Integer oldGroupId = donation.getGroupId();
		String oldGroupName = donation.getGroupName();
		
		if (rdbPerson.getSelection() == true) {
			if (!vwPerson.collect()) return false;
			if (vwPerson.getPerson() == null) {
				GuiUtil.informationDialog(getShell(), "Err.VDonationEdit.Person");
				vwPerson.setFocus();
				return false;
			}
			
			// Compared before overwriting, so a different person raises the flag.
			askCommentOnSave |= Util.compare(donation.getPersonId(), vwPerson.getObjectID()) != 0;
			donation.setPersonId(vwPerson.getObjectID());
			DomPerson person = vwPerson.getPerson();
			donation.setPersonFirstName(person.getFirstName());
			donation.setPersonLastName(person.getLastName());
			donation.setPersonCode(person.getCode());
			donation.setPersonBirthDate(person.getBirthDate());
			
			// Switching the source, for example from group (1) to person (0), raises the flag.
			askCommentOnSave |= Util.compare(donation.getDonationFrom(), 0) != 0;
			donation.setDonationFrom(0);
			donation.setGroupId(null);
			donation.setGroupName(null);
		} else if (rdbGroup.getSelection() == true) {
			// When the blank entry or nothing is selected, the group counts as unregistered: the
			// free-text name is needed, and when Util.c yields null for it, the user is told and
			// focus moves there.
			if (vwrRegGroups.getSelectedObject() == null || vwrRegGroups.getSelectedObjectID() == -1) {
				donation.setGroupName(Util.c(txtOtherGroup.getText()));
				if (donation.getGroupName() == null) {
					GuiUtil.informationDialog(getShell(), "Err.VDonationEdit.Group");
					txtOtherGroup.setFocus();
					return false;
				}
				donation.setGroupId(null);
			} else {
				donation.setGroupId(vwrRegGroups.getSelectedObjectID());
				donation.setGroupName(vwrRegGroups.getSelectedObject().getName());
			}
			
			askCommentOnSave |= Util.compare(donation.getDonationFrom(), 1) != 0;
			donation.setDonationFrom(1);
			donation.setPersonId(null);
		} else if (rdbAnonymous.getSelection() == true){
			askCommentOnSave |= Util.compare(donation.getDonationFrom(), 2) != 0;
			donation.setDonationFrom(2);
			donation.setPersonId(null);
			donation.setGroupId(null);
			donation.setGroupName(null);
		}
		else return false;
		
		// Compared with the values captured on entry, since the branches above set them without
		// comparing.
		askCommentOnSave |= Util.compare(donation.getGroupId(), oldGroupId) != 0;
		askCommentOnSave |= Util.compare(donation.getGroupName(), oldGroupName) != 0;
		return true;
	}
	
	private boolean collectDonationData() {
		// Each field below is compared with the donation's current value before it is overwritten,
		// so any difference raises askCommentOnSave.
		askCommentOnSave |= Util.compare(donation.getDocNr(), Util.c(txtDocNr.getText())) != 0;
		donation.setDocNr(Util.c(txtDocNr.getText()));
		
		Integer oldTypeId = donation.getTypeId();
		// A type is required.
		if (vwrTypes.getSelectedObject() == null) {
			GuiUtil.informationDialog(getShell(), "Err.VDonationEdit.Type");
			cmbType.setFocus();
			return false;
		}
		donation.setTypeId(vwrTypes.getSelectedObjectID());
		askCommentOnSave |= Util.compare(donation.getTypeId(), oldTypeId) != 0;
		
		Integer oldIntUseId = donation.getIntendedUseId();
		// An empty or blank intended-use selection is stored as null.
		if (vwrIntendedUses.getSelectedObject() == null || vwrIntendedUses.getSelectedObjectID() == -1) {
			donation.setIntendedUseId(null);
		} else {
			donation.setIntendedUseId(vwrIntendedUses.getSelectedObjectID());
		}
		askCommentOnSave |= Util.compare(donation.getIntendedUseId(), oldIntUseId) != 0;
		
		askCommentOnSave |= Util.compare(donation.getDonationObject(), Util.c(txtObject.getText())) != 0;
		donation.setDonationObject(Util.c(txtObject.getText()));
		
		askCommentOnSave |= Util.compare(donation.getDonationDate(), dpcDate.getSqlDate()) != 0;
		// The date is stored before the null check, so a missing date is still copied before
		// collect() fails.
		donation.setDonationDate(dpcDate.getSqlDate());
		if (donation.getDonationDate() == null) {
			GuiUtil.informationDialog(getShell(), "Err.VDonationEdit.Date");
			dpcDate.setFocus();
			return false;
		}
		
		// A missing amount is allowed only when an object is entered. A negative amount is
		// rejected: for example "-5" gives -5.0 and fails, while "0" is accepted.
		askCommentOnSave |= Util.compare(donation.getAmount(), Util.strToBigDecimal(txtAmount.getText())) != 0;
		donation.setAmount(Util.strToBigDecimal(txtAmount.getText()));
		if (donation.getAmount() == null) {
			if (Util.c(txtObject.getText()) == null) {
				GuiUtil.informationDialog(getShell(), "Err.VDonationEdit.ObjectAmount");
				txtAmount.setFocus();
				return false;
			}
		}
		else {
			if (donation.getAmount().floatValue() < 0) {
				GuiUtil.informationDialog(getShell(), "Err.VDonationEdit.Amount");
				txtAmount.setFocus();
				return false;
			}
		}
		askCommentOnSave |= Util.compare(donation.isApproxAmount(), chkIsApprox.getSelection()) != 0;
		donation.setIsApproxAmount(chkIsApprox.getSelection());
		askCommentOnSave |= Util.compare(donation.isTaxReturned(), chkIsTaxReturned.getSelection()) != 0;
		donation.setIsTaxReturned(chkIsTaxReturned.getSelection());
		
		Integer oldPaymentMethod = donation.getPaymentMethod();
		// A payment method is required unless an object is entered; with no selection it is stored
		// as null before the check.
		if (vwrPaymentMethods.getSelectedObject() == null) {
			donation.setPaymentMethod(null);
			if (Util.c(txtObject.getText()) == null) {
				GuiUtil.informationDialog(getShell(), "Err.VDonationEdit.PaymentMethod");
				cmbPaymentMethod.setFocus();
				return false;
			}
		}
		else donation.setPaymentMethod(vwrPaymentMethods.getSelectedObjectID());
		askCommentOnSave |= Util.compare(donation.getPaymentMethod(), oldPaymentMethod) != 0;
		
		askCommentOnSave |= Util.compare(donation.getComment(), Util.c(txtRemarks.getText())) != 0;
		donation.setComment(Util.c(txtRemarks.getText()));
		
		askCommentOnSave |= Util.compare(donation.getBook(), Util.c(txtBook.getText())) != 0;
		donation.setBook(Util.c(txtBook.getText()));
		
		askCommentOnSave |= Util.compare(donation.getPage(), Util.c(txtPage.getText())) != 0;
		donation.setPage(Util.c(txtPage.getText()));
		return true;
	}

	@Override
	protected void initControls()
	{
		// A header on top, then a body of two equal-width columns: donator controls go into the
		// first column and donation controls into the second, in creation order.
		setLayout(new GridLayout(1, false));
		initDonationHeaderCtrls();
		
		cmpBody = new Composite(this, SWT.NONE);
		cmpBody.setLayoutData(new GridData(GridData.FILL_BOTH));
		cmpBody.setLayout(new GridLayout(2, true));
			initDonatorCtrls();
			initDonationCtrls();
	}

	/**
	 * Row 1 is a six-column grid of label/control pairs for doc number, date and type. Row 2 has
	 * three equal columns, with the intended-use label spanning two of them and its combo in the
	 * third.
	 */
	private void initDonationHeaderCtrls() {
		Label lblDocNr, lblType, lblDate, lblIntendedUse;
		Combo cmbIntendedUse;
		GridData grSpan;
		Composite cmpHeader;
		Composite cmpRow1, cmpRow2;
		
		cmpHeader = new Composite(this, SWT.NONE);
		cmpHeader.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cmpHeader.setLayout(new GridLayout(1, true));
			cmpRow1 = new Composite(cmpHeader, SWT.NONE);
			cmpRow1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			cmpRow1.setLayout(new GridLayout(6, false));
				lblDocNr = new Label(cmpRow1, SWT.NONE);
					lblDocNr.setText(Resources.getString("VDonationEdit.lblDocNr"));
					lblDocNr.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
					GuiUtil.displayAsMandatory(lblDocNr);
				txtDocNr = new Text(cmpRow1, SWT.BORDER|SWT.READ_ONLY);
					txtDocNr.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
				lblDate = new Label(cmpRow1, SWT.NONE);
					lblDate.setText(Resources.getString("VDonationEdit.lblDate"));
					lblDate.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
					GuiUtil.displayAsMandatory(lblDate);
				dpcDate = new DatePickerCombo(cmpRow1, SWT.BORDER);
					dpcDate.setLayoutData(new GridData());
					// The currency symbol is redrawn when the date loses focus. lblAmountCurrency
					// is created later in initDonationCtrls(), but the listener only fires after
					// construction, when the field exists.
					dpcDate.addFocusListener(new FocusListener() {
						@Override
						public void focusLost(FocusEvent e) {
							lblAmountCurrency.setText(Currencies.getCurrencySymbol(dpcDate.getDate()));
						}
						@Override
						public void focusGained(FocusEvent e) {}
					});
				lblType = new Label(cmpRow1, SWT.NONE);
					lblType.setText(Resources.getString("VDonationEdit.lblType"));
					lblType.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
					GuiUtil.displayAsMandatory(lblType);
				cmbType = new Combo(cmpRow1, SWT.READ_ONLY);
					cmbType.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
					// Selecting a type updates donationType through widgetSelected().
					cmbType.addSelectionListener(this);
				vwrTypes = new DomComboViewer<DomDonationType>(cmbType);
			
			cmpRow2 = new Composite(cmpHeader, SWT.NONE);
			cmpRow2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			cmpRow2.setLayout(new GridLayout(3, true));
				lblIntendedUse = new Label(cmpRow2, SWT.NONE);
					lblIntendedUse.setText(Resources.getString("VDonationEdit.lblIntendedUse"));
					grSpan = new GridData(GridData.HORIZONTAL_ALIGN_END);
					grSpan.horizontalSpan = 2;
					lblIntendedUse.setLayoutData(grSpan);
				cmbIntendedUse = new Combo(cmpRow2, SWT.READ_ONLY);
					cmbIntendedUse.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				vwrIntendedUses = new DomComboViewer<DomDonationUse>(cmbIntendedUse);
	}
	
	/**
	 * The three radio buttons share cmpDonator as parent, so SWT keeps them mutually exclusive for
	 * user clicks even though a Group sits between each pair.
	 */
	private void initDonatorCtrls() {
		Composite cmpDonator;
		Group grpPerson, grpGroup;
		Label lblRegGroup, lblOtherGroup;
		
		cmpDonator = new Composite(cmpBody, SWT.NONE);
		cmpDonator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING));
		cmpDonator.setLayout(new GridLayout(1, false));
			
			rdbPerson = new Button(cmpDonator, SWT.RADIO);
				rdbPerson.setText(Resources.getString("VDonationEdit.rdbPerson"));
				rdbPerson.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				rdbPerson.addSelectionListener(this);
				GuiUtil.displayAsMandatory(rdbPerson);
			grpPerson = new Group(cmpDonator, SWT.NONE);
				grpPerson.setText(Resources.getString("VDonationEdit.grpPerson"));
				grpPerson.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				grpPerson.setLayout(new FillLayout());
				vwPerson = new VPersonData(grpPerson, true, true, false, SWT.NONE);
			
			rdbGroup = new Button(cmpDonator, SWT.RADIO);
				rdbGroup.setText(Resources.getString("VDonationEdit.rdbGroup"));
				rdbGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				rdbGroup.addSelectionListener(this);
				GuiUtil.displayAsMandatory(rdbGroup);
			grpGroup = new Group(cmpDonator, SWT.RADIO);
				grpGroup.setText(Resources.getString("VDonationEdit.grpGroup"));
				grpGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				grpGroup.setLayout(new GridLayout(2, false));
					lblOtherGroup = new Label(grpGroup, SWT.NONE);
						lblOtherGroup.setText(Resources.getString("VDonationEdit.lblOtherGroup"));
						lblOtherGroup.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
					txtOtherGroup = new Text(grpGroup, SWT.BORDER);
						txtOtherGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
					lblRegGroup = new Label(grpGroup, SWT.NONE);
						lblRegGroup.setText(Resources.getString("VDonationEdit.lblRegGroup"));
						lblRegGroup.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
					cmbRegGroup = new Combo(grpGroup, SWT.READ_ONLY);
						cmbRegGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
						// Picking a registered group disables the free-text group name; picking
						// the blank entry enables it again.
						cmbRegGroup.addSelectionListener(this);
				vwrRegGroups = new DomComboViewer<DomGroup>(cmbRegGroup);

			rdbAnonymous = new Button(cmpDonator, SWT.RADIO);
				rdbAnonymous.setText(Resources.getString("VDonationEdit.rdbAnonymous"));
				rdbAnonymous.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				rdbAnonymous.addSelectionListener(this);
				GuiUtil.displayAsMandatory(rdbAnonymous);
	}
	
	/**
	 * A two-column grid with labels on the left and inputs on the right; empty labels fill the
	 * label column wherever a checkbox has no label of its own.
	 */
	private void initDonationCtrls() {
		Composite cmpDonation;
		Label lblCongregation, lblObject, lblAmount, lblPaymentMethod, lblRemarks, lblBook, lblPage;
		Composite cmpDonationSpecific;
		Composite cmp;
		
		cmpDonation = new Composite(cmpBody, SWT.NONE);
		cmpDonation.setLayoutData(new GridData(GridData.FILL_BOTH));
		cmpDonation.setLayout(new GridLayout(1, true));
		
			cmpDonationSpecific = new Composite(cmpDonation, SWT.NONE);
			cmpDonationSpecific.setLayoutData(new GridData(GridData.FILL_BOTH));
			cmpDonationSpecific.setLayout(new GridLayout(2, false));
				lblCongregation = new Label(cmpDonationSpecific, SWT.NONE);
					lblCongregation.setText(Resources.getString("VDonationEdit.lblCongregation"));
					lblCongregation.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
				txtCongregation = new Text(cmpDonationSpecific, SWT.BORDER|SWT.READ_ONLY);
					txtCongregation.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

				lblObject = new Label(cmpDonationSpecific, SWT.NONE);
					lblObject.setText(Resources.getString("VDonationEdit.lblObject"));
					lblObject.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
				txtObject = new Text(cmpDonationSpecific, SWT.BORDER);
					txtObject.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
					// Typing an object disables and clears the amount and payment fields through
					// togglePayment().
					txtObject.addModifyListener(this);

				lblAmount = new Label(cmpDonationSpecific, SWT.NONE);
					lblAmount.setText(Resources.getString("VDonationEdit.lblAmount"));
					lblAmount.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
					GuiUtil.displayAsMandatory(lblAmount);
				// Amount and currency symbol share one cell; zero margins keep the amount aligned
				// with the other inputs.
				cmp = new Composite(cmpDonationSpecific, SWT.NONE);
					cmp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
					GridLayout gridLayout = new GridLayout(2, false);
					gridLayout.marginWidth = 0;
					gridLayout.marginHeight = 0;
					cmp.setLayout(gridLayout);
					txtAmount = new Text(cmp, SWT.BORDER);
						txtAmount.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
					lblAmountCurrency = new Label(cmp, SWT.NONE);
						lblAmountCurrency.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				new Label(cmpDonationSpecific, SWT.NONE);
				chkIsApprox = new Button(cmpDonationSpecific, SWT.CHECK);
					chkIsApprox.setText(Resources.getString("VDonationEdit.chkIsApprox"));
					chkIsApprox.addSelectionListener(this);
				new Label(cmpDonationSpecific, SWT.NONE);
				chkIsTaxReturned = new Button(cmpDonationSpecific, SWT.CHECK);
					chkIsTaxReturned.setText(Resources.getString("VDonationEdit.chkIsTaxReturned"));
					// Checked when built; refresh(), updateTaxReturned() and togglePayment() may
					// clear it.
					chkIsTaxReturned.setSelection(true);
				lblPaymentMethod = new Label(cmpDonationSpecific, SWT.NONE);
					lblPaymentMethod.setText(Resources.getString("VDonationEdit.lblPaymentMethod"));
					lblPaymentMethod.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
					GuiUtil.displayAsMandatory(lblPaymentMethod);
				cmbPaymentMethod = new Combo(cmpDonationSpecific, SWT.READ_ONLY);
					cmbPaymentMethod.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
					cmbPaymentMethod.addSelectionListener(this);
				vwrPaymentMethods = new DomComboViewer<DomDonationMethod>(cmbPaymentMethod);

				lblRemarks = new Label(cmpDonationSpecific, SWT.NONE);
					lblRemarks.setText(Resources.getString("VDonationEdit.lblRemarks"));
					lblRemarks.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_BEGINNING));
				txtRemarks = new Text(cmpDonationSpecific, SWT.BORDER|SWT.MULTI);
					txtRemarks.setLayoutData(new GridData(GridData.FILL_BOTH));
					
				lblBook = new Label(cmpDonationSpecific, SWT.NONE);
					lblBook.setText(Resources.getString("VDonationEdit.lblBook"));
					lblBook.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
				txtBook = new Text(cmpDonationSpecific, SWT.BORDER);
					txtBook.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
					
				lblPage = new Label(cmpDonationSpecific, SWT.NONE);
					lblPage.setText(Resources.getString("VDonationEdit.lblPage"));
					lblPage.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
				txtPage = new Text(cmpDonationSpecific, SWT.BORDER);
					txtPage.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	//---------------------------------
	// SWT
	//---------------------------------
	
	@Override
	public void widgetSelected(SelectionEvent e) {
		// Dispatches on the event source: radios switch the donator kind, the group combo toggles
		// the free-text name, the type combo updates donationType and the approx checkbox
		// reapplies the tax rule.
		if (rdbPerson == e.getSource()) {
			setDonatorsEnabled(0);
		} else if (rdbGroup == e.getSource()) {
			setDonatorsEnabled(1);
		} else if (rdbAnonymous == e.getSource()) {
			setDonatorsEnabled(2);
		} else if (cmbRegGroup == e.getSource()) {
			setDonatorOtherGroupEnabled(true);
		} else if (cmbType == e.getSource()) {
			donationType = vwrTypes.getSelectedObject();
		} else if (chkIsApprox == e.getSource()) {
			updateTaxReturned();
		}
	}
	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		// Default selection, such as Enter in a combo, is handled like a normal selection.
		widgetSelected(e);
	}

	@Override
	public void modifyText(ModifyEvent e) {
		if (e.getSource() == txtObject) {
			togglePayment();
		}
	}
	/**
	 * With no object text, amount, approx and payment method are enabled, and tax returned is
	 * enabled only if approx is unchecked. With object text, all four are disabled and cleared;
	 * for example, typing "books" empties the amount, and deleting it re-enables the fields
	 * without restoring the old values.
	 */
	private void togglePayment() {
		boolean enabled = Util.c(txtObject.getText()) == null;
		txtAmount.setEnabled(enabled);
		chkIsApprox.setEnabled(enabled);
		chkIsTaxReturned.setEnabled(enabled && !chkIsApprox.getSelection());
		cmbPaymentMethod.setEnabled(enabled);
		if (!enabled) {
			txtAmount.setText("");
			chkIsApprox.setSelection(false);
			chkIsTaxReturned.setSelection(false);
			vwrPaymentMethods.setSelectedObject(null);
		}
	}
	
	//---------------------------------
	// PRIVATE
	//---------------------------------
	
	// 0 = person, 1 = group, 2 = anonymous
	private void setDonatorsEnabled(int donationFrom) {
		// Only 0, 1 and 2 are handled; any other value leaves the enabled state as it was.
		switch (donationFrom) {
			case 0:
				setDonatorPersonEnabled(true);
				setDonatorGroupEnabled(false);
				break;
				
			case 1:
				setDonatorPersonEnabled(false);
				setDonatorGroupEnabled(true);
				break;
				
			case 2:
				setDonatorPersonEnabled(false);
				setDonatorGroupEnabled(false);
				break;
		}
	}
	private void setDonatorPersonEnabled(boolean enabled) {
		vwPerson.setEnabled(enabled);
	}
	/**
	 * Enabling the group area enables the combo, but the free-text name still follows the
	 * registered-group rule.
	 */
	private void setDonatorGroupEnabled(boolean enabled) {
		cmbRegGroup.setEnabled(enabled);
		setDonatorOtherGroupEnabled(enabled);
	}
	/**
	 * Guards against a call before initDonatorCtrls() has created the text. The text is enabled
	 * only in group mode with no registered group chosen, meaning nothing selected or id -1.
	 */
	private void setDonatorOtherGroupEnabled(boolean enabled) {
		if (txtOtherGroup != null)
			txtOtherGroup.setEnabled(enabled && (vwrRegGroups.getSelectedObject() == null || vwrRegGroups.getSelectedObjectID() == -1));
	}
	
	/**
	 * An approximate amount forces tax returned off and disables it; clearing approx re-enables it
	 * but leaves it unchecked. togglePayment() then reapplies the object-text rule, which can
	 * disable everything again.
	 */
	private void updateTaxReturned() {
		if (chkIsApprox.getSelection()) chkIsTaxReturned.setSelection(false);
		chkIsTaxReturned.setEnabled(!chkIsApprox.getSelection());
		togglePayment();
	}
}
