/*
 * Shows the addresses of a person's relatives in a table and keeps the one the user picks. Setting
 * the object id gives the person. load fetches that person's relatives' addresses from MAddress,
 * and refresh puts them into the table. From then on, the selection listener and refresh keep the
 * address field equal to the table's selected row, or null when nothing is selected. The table and
 * its viewer are built by initControls, which the View constructor runs, so refresh works only
 * after construction.
 */
package eelk.koguja.app.view;

import eelk.koguja.app.gui.TableEx;
import eelk.koguja.app.viewer.DomLabelProvider;
import eelk.koguja.app.viewer.DomTableViewer;
import eelk.koguja.lib.dao.MAddress;
import eelk.koguja.lib.model.DomAddress;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.Util;

import java.sql.SQLException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Isiku sugulaste aadressid, millest kasutaja valib ühe (DlgSelectAddress).
 * Objekti id on isiku id.
 */
public class VSelectAddress extends View implements ILoad, ISelectionChangedListener {

	private Integer personId;
	private List<DomAddress> addresses;
	private DomAddress address;

	/**
	 * Declared without an initializer, so the value that initControls assigns while the superclass
	 * constructor runs is kept; an initializer here would run afterwards and replace it.
	 */
	private DomTableViewer<DomAddress> vwrAddresses;

	public VSelectAddress(Composite parent) {
		super(parent);
	}

	/**
	 * @return the selected address, or null
	 */
	public DomAddress getAddress() {
		return address;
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
		addresses = MAddress.instance().listRelativesAddresses(personId);
	}

	@Override
	public void refresh() {
		vwrAddresses.setSource(addresses);
		// Re-reads the selection after the new rows are shown, so address matches the rows now in
		// the table rather than the previous list.
		address = vwrAddresses.getSelectedObject();
	}

	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		address = vwrAddresses.getSelectedObject();
	}

	@Override
	protected void initControls() {
		setLayout(new GridLayout(1, false));

		Label lblAddresses = new Label(this, SWT.NONE);
		lblAddresses.setText(Resources.getString("VSelectAddress.lblAddresses"));

		// SWT.SINGLE allows only one selected row, so the first selected element that
		// getSelectedObject returns is the whole selection.
		TableEx tblAddresses = new TableEx(this, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		tblAddresses.setHeaderVisible(true);
		tblAddresses.setLinesVisible(true);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = 150;
		gd.widthHint = 400;
		tblAddresses.setLayoutData(gd);

		TableColumn colAddress = new TableColumn(tblAddresses.getTable(), SWT.LEFT);
		colAddress.setText(Resources.getString("VSelectAddress.colAddress"));
		TableColumn colPhone = new TableColumn(tblAddresses.getTable(), SWT.LEFT);
		colPhone.setText(Resources.getString("VSelectAddress.colPhone"));
		tblAddresses.setColMaxWidths(75, 25);

		vwrAddresses = new DomTableViewer<DomAddress>(tblAddresses.getTable(), new DomLabelProvider<DomAddress>() {
			@Override
			public String getColumnText(Object element, int columnIndex) {
				// Returns empty text for a null row instead of casting it and failing.
				if (element == null)
					return "";
				DomAddress a = (DomAddress) element;
				return columnIndex == 0 ? a.toString() : Util.d(a.getPhone());
			}
		});
		vwrAddresses.getViewer().addSelectionChangedListener(this);
	}
}
