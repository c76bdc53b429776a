/*
 * Loads an address for editing or prepares a new one, shows it in text fields, reads the fields
 * back and writes the address to the database. The expected order is setObjectID and
 * setPrefillCong, then load (under a progress monitor), refresh, collect in the UI thread and
 * finally save. load picks the save mode from whether an id is set; collect validates the fields
 * and copies them into the same address object that save then creates or modifies.
 */
package eelk.koguja.app.view;

import eelk.koguja.app.util.util.GuiUtil;
import eelk.koguja.lib.dao.MAddress;
import eelk.koguja.lib.dao.MCongregation;
import eelk.koguja.lib.model.DomAddress;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.Util;

import java.sql.SQLException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Aadressi andmete sisestamine ja muutmine (DlgAddressEdit).
 * Uue aadressi riik on vaikimisi Eesti; kui on antud kogudus, võetakse
 * asula, maakond ja riik koguduse aadressilt.
 */
public class VAddressEdit extends VEdit {

	private DomAddress address;
	/**
	 * Read only by load and only for a new address, so it must be set before load to have any
	 * effect.
	 */
	private Integer prefillCong;

	private Text txtStreet;
	private Text txtHouse;
	private Text txtPostcode;
	private Text txtCity;
	private Text txtCounty;
	private Text txtCountry;
	private Text txtPhone;
	private Text txtComment;

	public VAddressEdit(Composite parent) {
		super(parent);
	}

	/**
	 * @return the address (after saving, with its database id)
	 */
	public DomAddress getAddress() {
		return address;
	}

	/**
	 * @param congregationId the congregation whose address prefills a new address, or null
	 */
	public void setPrefillCong(Integer congregationId) {
		prefillCong = congregationId;
	}

	@Override
	public void load(IProgressMonitor monitor) throws SQLException, ObjectNotFound {
		// Unknown total because the work varies: one lookup when editing, none to two when
		// prefilling a new address.
		monitor.beginTask(Resources.getMsgString("Load.Loading"), IProgressMonitor.UNKNOWN);
		// The mode chosen here is what save later checks to decide between create and modify.
		if (getObjectID() != null) {
			setMode(SaveMode.SaveUpdate);
			address = MAddress.instance().get(getObjectID());
		} else {
			setMode(SaveMode.SaveAdd);
			address = new DomAddress();
			// The default country is set first so it survives when no congregation is given or its
			// address has no country.
			address.setCountry(DomAddress.DEFAULT_COUNTRY);
			if (prefillCong != null) {
				DomCongregation cong = MCongregation.instance().get(prefillCong);
				// A congregation without an address leaves the new address with only the default
				// country.
				if (cong.getAddressId() != null) {
					DomAddress congAddress = MAddress.instance().get(cong.getAddressId());
					address.setCity(congAddress.getCity());
					address.setCounty(congAddress.getCounty());
					// A congregation address with no country keeps the default instead of clearing
					// it.
					if (congAddress.getCountry() != null)
						address.setCountry(congAddress.getCountry());
				}
			}
		}
		monitor.done();
	}

	@Override
	public void refresh() {
		txtStreet.setText(Util.d(address.getStreet()));
		txtHouse.setText(Util.d(address.getHouse()));
		txtPostcode.setText(Util.d(address.getPostcode()));
		txtCity.setText(Util.d(address.getCity()));
		txtCounty.setText(Util.d(address.getCounty()));
		txtCountry.setText(Util.d(address.getCountry()));
		txtPhone.setText(Util.d(address.getPhone()));
		txtComment.setText(Util.d(address.getComment()));
	}

	@Override
	public boolean collect() {
		// The check covers street, house, postcode, city and county only; if each of them gives
		// null, the user is told and saving is blocked, so an entry with just a country, phone or
		// comment is rejected.
		if (Util.c(txtStreet.getText()) == null && Util.c(txtHouse.getText()) == null
				&& Util.c(txtPostcode.getText()) == null && Util.c(txtCity.getText()) == null
				&& Util.c(txtCounty.getText()) == null) {
			GuiUtil.informationDialog(getShell(), "Err.VAddressEdit.Empty");
			txtStreet.setFocus();
			return false;
		}
		// Fields are copied only after the check passes, so a rejected collect leaves the address
		// object as loaded.
		address.setStreet(Util.c(txtStreet.getText()));
		address.setHouse(Util.c(txtHouse.getText()));
		address.setPostcode(Util.c(txtPostcode.getText()));
		address.setCity(Util.c(txtCity.getText()));
		address.setCounty(Util.c(txtCounty.getText()));
		// The country is taken from the field like the others, so the prefilled default is kept
		// only if the field still holds it.
		address.setCountry(Util.c(txtCountry.getText()));
		address.setPhone(Util.c(txtPhone.getText()));
		address.setComment(Util.c(txtComment.getText()));
		return true;
	}

	@Override
	public boolean save(IProgressMonitor monitor) throws SQLException {
		// On add the new database id returned by create becomes the view's object id; on update
		// the existing id stays.
		if (getMode() == SaveMode.SaveAdd)
			objectID = MAddress.instance().create(address);
		else
			MAddress.instance().modify(address);
		// Always true here; a database failure surfaces as SQLException instead of a false result.
		return true;
	}

	@Override
	protected void initControls() {
		// Two columns: each createText call adds a right-aligned label and a text field filling
		// the rest, so the call order below is the row order.
		setLayout(new GridLayout(2, false));
		txtStreet = createText("VAddressEdit.lblStreet");
		txtHouse = createText("VAddressEdit.lblHouse");
		txtPostcode = createText("VAddressEdit.lblPostcode");
		txtCity = createText("VAddressEdit.lblCity");
		txtCounty = createText("VAddressEdit.lblCounty");
		txtCountry = createText("VAddressEdit.lblCountry");
		txtPhone = createText("VAddressEdit.lblPhone");
		txtComment = createText("VAddressEdit.lblComment");
	}

	private Text createText(String labelKey) {
		Label label = new Label(this, SWT.NONE);
		label.setText(Resources.getString(labelKey));
		label.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		Text text = new Text(this, SWT.BORDER);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Each field accepts at most 240 characters.
		text.setTextLimit(240);
		return text;
	}
}
