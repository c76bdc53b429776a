/*
 * Keeps an in-memory list of a person's address links and edits it through sequences and an
 * address selection dialog, while the links themselves are written by VPersonEdit. load fetches
 * the links for the person id (an empty list when there is no id) and clears the working list; the
 * next refresh adopts the loaded list itself as the working list and shows it. Each button handler
 * changes that list or one of its links, updates the table, and checkButtons then sets which
 * buttons are usable.
 */
package eelk.koguja.app.view;

import eelk.koguja.app.dao.dao.MPersonSwt;
import eelk.koguja.app.dlg.DlgSelectAddress;
import eelk.koguja.app.gui.TableEx;
import eelk.koguja.app.seq.SeqModifyAddress;
import eelk.koguja.app.seq.SeqModifyAddressValidity;
import eelk.koguja.app.seq.SeqNewAddress;
import eelk.koguja.app.seq.SeqRemoveAddress;
import eelk.koguja.app.seq.Sequence;
import eelk.koguja.app.viewer.DomLabelProvider;
import eelk.koguja.app.viewer.DomTableViewer;
import eelk.koguja.lib.model.DomAddress;
import eelk.koguja.lib.model.DomPersonAddress;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.Util;

import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Isiku aadresside loend isiku kaardil (VPersonEdit): uus aadress, sugulase
 * aadress, aadressi muutmine, kehtivusaeg ja eemaldamine. Isiku ja aadresside
 * seosed salvestab VPersonEdit.
 */
public class VAddressList extends View implements ILoad, SelectionListener {

	/**
	 * Null for a person not yet in the database: selecting an address is then disabled and new
	 * links are made with a null person id.
	 */
	private Integer personId;
	private Integer prefillCong;
	private List<DomPersonAddress> loadedAddresses;
	/**
	 * Null between load and the next refresh; afterwards the same list object as loadedAddresses,
	 * not a copy, so edits change both.
	 */
	private List<DomPersonAddress> addresses;

	private DomTableViewer<DomPersonAddress> vwrAddresses;
	private Button btnNew;
	private Button btnSelect;
	private Button btnModify;
	private Button btnValidity;
	private Button btnRemove;

	public VAddressList(Composite parent) {
		super(parent);
	}

	/**
	 * @return the person's addresses as edited; null until the first refresh after loading
	 */
	public List<DomPersonAddress> getAddressList() {
		return addresses;
	}

	/**
	 * @param congregationId the person's congregation, whose address prefills a new address
	 */
	public void setPrefillCong(Integer congregationId) {
		prefillCong = congregationId;
	}

	@Override
	public Integer getObjectID() {
		return personId;
	}

	@Override
	public void setObjectID(Integer personId) {
		this.personId = personId;
	}

	@Override
	public void load(IProgressMonitor monitor) throws SQLException, ObjectNotFound {
		// A person without an id has no stored links, so no query is made.
		if (personId == null)
			loadedAddresses = new ArrayList<DomPersonAddress>();
		else
			loadedAddresses = MPersonSwt.getPersonAddresses(personId);
		// Null marks the working list to be rebuilt from this load on the next refresh.
		addresses = null;
	}

	@Override
	public void refresh() {
		// Rebuilt only when null, so refreshes between loads keep the edits made through the
		// buttons.
		if (addresses == null)
			addresses = loadedAddresses == null ? new ArrayList<DomPersonAddress>() : loadedAddresses;
		vwrAddresses.setSource(addresses);
		checkButtons();
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		if (btnNew == e.getSource())
			newAddress();
		else if (btnSelect == e.getSource())
			selectAddress();
		else if (btnModify == e.getSource())
			modifyAddress();
		else if (btnValidity == e.getSource())
			modifyValidity();
		else if (btnRemove == e.getSource())
			removeAddress();
		// Runs after every action, because adding, changing or removing a row can change what is
		// selected.
		checkButtons();
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		// A double-click on a table row opens modification, but only when a row is actually
		// selected, since modifyAddress reads the selection without a null check.
		if (vwrAddresses.getViewer().getControl() == e.getSource() && vwrAddresses.getSelectedObject() != null) {
			modifyAddress();
			checkButtons();
		}
	}

	private void newAddress() {
		SeqNewAddress seq = new SeqNewAddress(getShell());
		seq.setPrefillCong(prefillCong);
		// The address is added only when the sequence completes; a cancelled sequence leaves the
		// list unchanged.
		if (Sequence.execSequence(seq) == Sequence.SeqResult.SeqCompleted)
			addAddress(seq.getAddress());
	}

	private void selectAddress() {
		DlgSelectAddress dlg = new DlgSelectAddress(getShell());
		dlg.create();
		dlg.getView().setObjectID(personId);
		// Nothing is added when the dialog is cancelled or confirmed without a chosen address.
		if (dlg.open() == Window.OK && dlg.getView().getAddress() != null)
			addAddress(dlg.getView().getAddress());
	}

	private void addAddress(DomAddress address) {
		// An address already linked is not added twice: with links to addresses 5 and 9, adding
		// address 9 returns here. Links with a null address id never match.
		for (DomPersonAddress a : addresses) {
			if (a.getAddressId() != null && a.getAddressId().intValue() == address.getId())
				return;
		}
		DomPersonAddress personAddress = new DomPersonAddress(personId, address);
		addresses.add(personAddress);
		// The source is set again so the table shows the new row.
		vwrAddresses.setSource(addresses);
	}

	private void modifyAddress() {
		DomPersonAddress personAddress = vwrAddresses.getSelectedObject();
		SeqModifyAddress seq = new SeqModifyAddress(getShell());
		seq.setAddress(personAddress.getAddress());
		if (Sequence.execSequence(seq) == Sequence.SeqResult.SeqCompleted) {
			// The edited address replaces the link's address object, and refresh redraws the row
			// labels without rebuilding the list.
			personAddress.setAddress(seq.getAddress());
			vwrAddresses.getViewer().refresh();
		}
	}

	private void modifyValidity() {
		DomPersonAddress personAddress = vwrAddresses.getSelectedObject();
		SeqModifyAddressValidity seq = new SeqModifyAddressValidity(getShell());
		seq.setAddress(personAddress.getAddress());
		seq.setValidFrom(personAddress.getValidFrom());
		seq.setValidTo(personAddress.getValidTo());
		if (Sequence.execSequence(seq) == Sequence.SeqResult.SeqCompleted) {
			// The sequence dates are turned into java.sql.Date through their millisecond time; a
			// null date stays null, which clears that bound.
			personAddress.setValidFrom(seq.getValidFrom() == null ? null : new Date(seq.getValidFrom().getTime()));
			personAddress.setValidTo(seq.getValidTo() == null ? null : new Date(seq.getValidTo().getTime()));
			vwrAddresses.getViewer().refresh();
		}
	}

	private void removeAddress() {
		DomPersonAddress personAddress = vwrAddresses.getSelectedObject();
		SeqRemoveAddress seq = new SeqRemoveAddress(getShell());
		seq.setAddress(personAddress.getAddress());
		if (Sequence.execSequence(seq) == Sequence.SeqResult.SeqCompleted) {
			// Only the working list changes; the stored link is dealt with when VPersonEdit saves
			// the links.
			addresses.remove(personAddress);
			vwrAddresses.setSource(addresses);
		}
	}

	/**
	 * The new button stays enabled at all times; selecting needs a person id, and modify, validity
	 * and remove need a selected row.
	 */
	private void checkButtons() {
		boolean selected = vwrAddresses.getSelectedObject() != null;
		btnSelect.setEnabled(personId != null);
		btnModify.setEnabled(selected);
		btnValidity.setEnabled(selected);
		btnRemove.setEnabled(selected);
	}

	@Override
	protected void initControls() {
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		setLayout(layout);

		Label lblAddresses = new Label(this, SWT.NONE);
		lblAddresses.setText(Resources.getString("VAddressList.lblAddresses"));

		TableEx tblAddresses = new TableEx(this, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		tblAddresses.setHeaderVisible(true);
		tblAddresses.setLinesVisible(true);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = 90;
		tblAddresses.setLayoutData(gd);

		TableColumn colAddress = new TableColumn(tblAddresses.getTable(), SWT.LEFT);
		colAddress.setText(Resources.getString("VAddressList.colAddress"));
		TableColumn colValidFrom = new TableColumn(tblAddresses.getTable(), SWT.LEFT);
		colValidFrom.setText(Resources.getString("VAddressList.colValidFrom"));
		TableColumn colValidTo = new TableColumn(tblAddresses.getTable(), SWT.LEFT);
		colValidTo.setText(Resources.getString("VAddressList.colValidTo"));
		tblAddresses.setFixedSizeColumns(false, true, true);

		// Column 0 shows the address text and columns 1 and 2 the validity dates, each blank when
		// the value is null.
		vwrAddresses = new DomTableViewer<DomPersonAddress>(tblAddresses.getTable(), new DomLabelProvider<DomPersonAddress>() {
			@Override
			public String getColumnText(Object element, int columnIndex) {
				if (element == null)
					return "";
				DomPersonAddress a = (DomPersonAddress) element;
				switch (columnIndex) {
				case 0:
					return a.getAddress() == null ? "" : a.getAddress().toString();
				case 1:
					return a.getValidFrom() == null ? "" : Util.dateToStr(a.getValidFrom());
				case 2:
					return a.getValidTo() == null ? "" : Util.dateToStr(a.getValidTo());
				default:
					return "";
				}
			}
		});
		// The table reports to the same listener as the buttons: its plain selections match no
		// button and only recheck the buttons, and its double-clicks reach widgetDefaultSelected.
		tblAddresses.getTable().addSelectionListener(this);

		Composite cmpButtons = new Composite(this, SWT.NONE);
		cmpButtons.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		RowLayout rowLayout = new RowLayout();
		rowLayout.marginLeft = 0;
		cmpButtons.setLayout(rowLayout);

		btnNew = createButton(cmpButtons, "VAddressList.btnNew");
		btnSelect = createButton(cmpButtons, "VAddressList.btnSelect");
		btnModify = createButton(cmpButtons, "VAddressList.btnModify");
		btnValidity = createButton(cmpButtons, "VAddressList.btnValidity");
		btnRemove = createButton(cmpButtons, "VAddressList.btnRemove");
	}

	private Button createButton(Composite parent, String key) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(Resources.getString(key));
		// Every button reports to this view's widgetSelected, which tells them apart by source.
		button.addSelectionListener(this);
		return button;
	}
}
