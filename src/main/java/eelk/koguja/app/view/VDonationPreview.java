/*
 * Shows one donation read-only in a card with two columns, the donor on the left and the donation
 * on the right. load reads the donation, its history and the lookups that turn the congregation,
 * type, intended use and payment method ids into names. refresh shows the current version and then
 * sets the base for comparison, and loadHistory shows the version chosen by historyID. The name
 * maps are built once per load and reused for every version, so all versions are translated with
 * the same lists.
 */
package eelk.koguja.app.view;

import eelk.koguja.lib.dao.MCongregation;
import eelk.koguja.lib.dao.MDonation;
import eelk.koguja.lib.dao.MDonationMethod;
import eelk.koguja.lib.dao.MDonationType;
import eelk.koguja.lib.dao.MDonationUse;
import eelk.koguja.lib.model.DomDonation;
import eelk.koguja.lib.model.DomDonationMethod;
import eelk.koguja.lib.model.DomDonationType;
import eelk.koguja.lib.model.DomDonationUse;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.Util;

import java.sql.SQLException;
import java.text.MessageFormat;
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
 * Card of a donation in the preview panel: the donor and the donation.
 */
public class VDonationPreview extends VPreview {

	/** the current version first, then the earlier versions, the latest first */
	private List<DomDonation> versions;
	/**
	 * Empty when the donation has no congregation; it comes from the current donation and is shown
	 * unchanged for every version.
	 */
	private String congregationName;
	private Map<Integer, String> typeNames;
	/**
	 * These two maps are filled only when the donation has a congregation; otherwise they stay
	 * empty and the intended use and payment method show empty text.
	 */
	private Map<Integer, String> useNames;
	private Map<Integer, String> methodNames;

	private Text txtDonor;
	private Text txtName;
	private Text txtDateOfBirth;
	private Text txtIdNumber;
	private Text txtDocNr;
	private Text txtCongregation;
	private Text txtDate;
	private Text txtType;
	private Text txtIntendedUse;
	private Text txtObject;
	private Text txtAmount;
	private Text txtIsApprox;
	private Text txtPaymentMethod;
	private Text txtIsTaxReturned;
	private Text txtBook;
	private Text txtPage;
	private Text txtComment;

	public VDonationPreview(Composite parent) {
		this(parent, SWT.NONE);
	}

	public VDonationPreview(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected void initControls() {
		setLayout(new FormLayout());
		Composite cmpLeft = createColumn(0, 40, 1);
		Group grpDonor = createGroup(cmpLeft, "VDonationPreview.grpDonor");
		txtDonor = createText(grpDonor, "VDonationPreview.lblDonor");
		txtName = createText(grpDonor, "VDonationPreview.lblName");
		txtDateOfBirth = createText(grpDonor, "VDonationPreview.lblDateOfBirth");
		txtIdNumber = createText(grpDonor, "VDonationPreview.lblIdNumber");

		Composite cmpRight = createColumn(40, 100, 1);
		Group grpDonation = createGroup(cmpRight, "VDonationPreview.grpDonation");
		txtDocNr = createText(grpDonation, "VDonationPreview.lblDocNr");
		txtCongregation = createText(grpDonation, "VDonationPreview.lblCongregation");
		txtDate = createText(grpDonation, "VDonationPreview.lblDate");
		txtType = createText(grpDonation, "VDonationPreview.lblType");
		txtIntendedUse = createText(grpDonation, "VDonationPreview.lblIntendedUse");
		txtObject = createText(grpDonation, "VDonationPreview.lblObject");
		txtAmount = createText(grpDonation, "VDonationPreview.lblAmount");
		txtIsApprox = createText(grpDonation, "VDonationPreview.lblIsApprox");
		txtPaymentMethod = createText(grpDonation, "VDonationPreview.lblPaymentMethod");
		txtIsTaxReturned = createText(grpDonation, "VDonationPreview.lblIsTaxReturned");
		txtBook = createText(grpDonation, "VDonationPreview.lblBook");
		txtPage = createText(grpDonation, "VDonationPreview.lblPage");
		txtComment = createMultiText(grpDonation, "VDonationPreview.lblComment");
	}

	@Override
	public void load(IProgressMonitor p) throws SQLException, ObjectNotFound {
		// With no object id nothing is read and versions keeps its old value, so refresh shows the
		// previous donation, or nothing if none was loaded.
		if (getObjectID() == null)
			return;
		int id = getObjectID().intValue();
		DomDonation donation = MDonation.instance().get(id);
		List<DomDonation> list = versions(donation, MDonation.getDonationHistory(id));
		congregationName = donation.getCongregationId() == null ? ""
				: MCongregation.instance().get(donation.getCongregationId()).getName();
		typeNames = new HashMap<Integer, String>();
		// The type map holds every type from the list, so a type id from any version can be looked
		// up.
		for (DomDonationType t : MDonationType.listDonationTypes(false))
			typeNames.put(t.getId(), t.getName());
		useNames = new HashMap<Integer, String>();
		methodNames = new HashMap<Integer, String>();
		if (donation.getCongregationId() != null) {
			for (DomDonationUse u : MDonationUse.listDonationUses(donation.getCongregationId()))
				useNames.put(u.getId(), u.getName());
			for (DomDonationMethod m : MDonationMethod.listDonationMethods(donation.getCongregationId()))
				methodNames.put(m.getId(), m.getName());
		}
		// Assigned only after every read has succeeded, so refresh and loadHistory, which test
		// versions for null, find no list until a first load completes.
		versions = list;
	}

	@Override
	public void refresh() {
		if (versions == null)
			return;
		// Index 0 is the current version, and the title uses its document number.
		DomDonation donation = versions.get(0);
		setTitle(MessageFormat.format(Resources.getString("VDonationPreview.Title"), Util.d(donation.getDocNr())));
		show(donation);
		// Called after show has filled the fields with the current version.
		setDiffBase();
	}

	private void show(DomDonation d) {
		String donor = "";
		String name = "";
		if (d.getDonationFrom() != null) {
			// A person donor shows the person word and the first and last name, and a group donor
			// shows the group word and the group name. An anonymous donor leaves the name empty,
			// and any other value leaves both fields empty.
			switch (d.getDonationFrom().intValue()) {
			case DomDonation.P_DONATOR_PERSON:
				donor = Resources.getString("VDonationPreview.Person");
				name = name(d.getPersonFirstName(), d.getPersonLastName());
				break;
			case DomDonation.P_DONATOR_GROUP:
				donor = Resources.getString("VDonationPreview.Group");
				name = Util.d(d.getGroupName());
				break;
			case DomDonation.P_DONATOR_ANON:
				donor = Resources.getString("VDonationPreview.Anonymous");
				break;
			}
		}
		txtDonor.setText(donor);
		txtName.setText(name);
		txtDateOfBirth.setText(Util.dateToStr(d.getPersonBirthDate()));
		txtIdNumber.setText(Util.d(d.getPersonCode()));
		txtDocNr.setText(Util.d(d.getDocNr()));
		txtCongregation.setText(Util.d(congregationName));
		txtDate.setText(Util.dateToStr(d.getDonationDate()));
		// A null id gives empty text without a lookup in the map.
		txtType.setText(d.getTypeId() == null ? "" : Util.d(typeNames.get(d.getTypeId())));
		txtIntendedUse.setText(d.getIntendedUseId() == null ? "" : Util.d(useNames.get(d.getIntendedUseId())));
		txtObject.setText(Util.d(d.getDonationObject()));
		txtAmount.setText(Util.bigDecimalToStr(d.getAmount()));
		txtIsApprox.setText(Util.blnToStr(d.isApproxAmount()));
		txtPaymentMethod.setText(d.getPaymentMethod() == null ? "" : Util.d(methodNames.get(d.getPaymentMethod())));
		txtIsTaxReturned.setText(Util.blnToStr(d.isTaxReturned()));
		txtBook.setText(Util.d(d.getBook()));
		txtPage.setText(Util.d(d.getPage()));
		txtComment.setText(Util.d(d.getComment()));
	}

	@Override
	public List<String> getHistory() {
		return historyTexts(versions);
	}

	@Override
	public void loadHistory() {
		// historyID indexes versions, so 0 shows the current version again and 1 shows the latest
		// earlier version.
		if (versions != null)
			show(versions.get(historyID));
	}
}
