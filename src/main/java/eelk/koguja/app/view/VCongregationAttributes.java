/*
 * Edits the extra attributes of a congregation (location, e-mail, address and automailer flag)
 * next to the name field that the VAttributes base supplies. When the viewer selection changes,
 * the fields are filled from the selected congregation and its address is read from the database
 * inside a progress operation; an empty selection clears them all. The address text is read-only
 * and changes only through the new-address or modify-address sequence that the address button
 * starts. getCongregation builds a fresh DomCongregation from the current widgets and the held
 * address, and adding stays disabled while no address is held.
 */
package eelk.koguja.app.view;

import eelk.koguja.app.seq.SeqModifyAddress;
import eelk.koguja.app.seq.SeqNewAddress;
import eelk.koguja.app.seq.Sequence;
import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.dao.MAddress;
import eelk.koguja.lib.model.DomAddress;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.Util;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Sheet where additional congregation information is entered.
 * Information includes:
 * - Location	-	Location description
 * - Address	-	Congregation address
 * @see {@link DomCongregation}
 * @see {@link DomAddress}
 * @see {@link VAttributes}
 *
 */
public class VCongregationAttributes extends VAttributes<DomCongregation> {

	/**
	 * Passed to the exception handler when loading the address fails.
	 */
	private final static Logger logger = LogManager.getLogger(VCongregationAttributes.class);
	/**
	 * Sequences to manage address.
	 */
	private SeqNewAddress		seqNew;
	/**
	 * Both sequences are created on first use in modifyAddress and then reused; seqModify is given
	 * the current address before each run.
	 */
	private SeqModifyAddress	seqModify;
	/**
	 * Congregation address.
	 */
	private DomAddress			address;
	/**
	 * Currently selected congregation.
	 */
	private DomCongregation 		congregation;

	/**
	 * Text displaying descriptive location.
	 */
	private Text				txtLocation;
	/**
	 * Text displaying congregation EMail.
	 */
	private Text				txtEMail;

	/**
	 * Text displaying congregation address.
	 */
	private Text				txtAddress;

	/**
	 * Button used to add or modify address.
	 */
	private Button				btnAddress;
	/**
	 * Button used to indicate if congregation uses automailer
	 */
	private Button	 			chkAutomailEnabled;

	public VCongregationAttributes(Composite parent) {
		super(parent);
	}

	public VCongregationAttributes(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected void initControls() {

	}

	/**
	 * The base panel and name controls must exist before this method lays them out and appends the
	 * extra rows to the same panel.
	 */
	@Override
	protected void initControlsHere() {
		super.initControlsHere();
		// Two columns: right-aligned labels on the left, inputs filling the right.
		getAttrPanel().setLayout(new GridLayout(2,false));
		getNameLabel().setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		getNameControl().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Label lblLocation = new Label(getAttrPanel(), SWT.NONE);
		lblLocation.setText(Resources.getString("VCongregations.vwCongregations.lblLocation"));
		lblLocation.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		txtLocation = new Text(getAttrPanel(), SWT.BORDER);
		txtLocation.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label lblEMail = new Label(getAttrPanel(), SWT.NONE);
		lblEMail.setText(Resources.getString("VCongregations.vwCongregations.lblEMail"));
		lblEMail.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		txtEMail = new Text(getAttrPanel(), SWT.BORDER);
		txtEMail.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label lblAddress = new Label(getAttrPanel(), SWT.NONE);
		lblAddress.setText(Resources.getString("VCongregations.vwCongregations.lblAddress"));
		lblAddress.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		Composite cmp = new Composite(getAttrPanel(), SWT.NONE);
		GridLayout grlay = new GridLayout(2, false);
		cmp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Negative margins cancel the nested grid's default margins, so the address text and
		// button line up with the other inputs in the second column.
		grlay.marginBottom = -5;
		grlay.marginLeft = -5;
		grlay.marginRight = -5;
		grlay.marginTop = -5;
		cmp.setLayout(grlay);
		txtAddress = new Text(cmp, SWT.BORDER);
		txtAddress.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Never editable; it only shows address.toString(), and the address button is the one way
		// to change it.
		txtAddress.setEnabled(false);
		btnAddress = new Button(cmp, SWT.PUSH);
		btnAddress.setText(Resources.getString("VCongregations.vwCongregations.btnAddress"));
		btnAddress.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		btnAddress.addSelectionListener(this);

		Label lblAutomailEnabled = new Label(getAttrPanel(), SWT.NONE);
		lblAutomailEnabled.setText(Resources.getString("VCongregations.vwCongregations.lblAutomailEnabled"));
		lblAutomailEnabled.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_CENTER));
		chkAutomailEnabled = new Button(getAttrPanel(), SWT.CHECK);
		chkAutomailEnabled.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Enabled only while a congregation is selected, as set in selectionChanged.
		chkAutomailEnabled.setEnabled(false);

	}
	@Override
	public void widgetSelected(SelectionEvent e) {
		// The base class handles its own buttons first; only the address button is handled here.
		super.widgetSelected(e);
		if(e.getSource() == btnAddress)
			modifyAddress();
	}

	@Override
	public void selectionChanged(SelectionChangedEvent e) {
		if(e.getSelection().isEmpty())
		{
			// Clearing congregation here also lets a later reselection of the same congregation
			// pass the identity check below.
			setAttributeText("");
			txtLocation.setText("");
			txtEMail.setText("");
			txtAddress.setText("");
			address = null;
			congregation = null;
			chkAutomailEnabled.setSelection(false);
			chkAutomailEnabled.setEnabled(false);
		}
		else
		{
			DomCongregation cong = (DomCongregation)getVwrAttributes().getSelectedObject();
			// This compares references, so reselecting the same object skips the database read of
			// its address.
			if(cong == congregation)
				// check if selection changed
				return;
			congregation = cong;
			setAttributeText(getSelectedObject().toString());
			txtLocation.setText(Util.d(cong.getLocation()));
			txtEMail.setText(Util.d(cong.getEMail()));
			// Sets address, or null when the congregation has no address id, before the text is
			// filled on the next line.
			loadCongAddress(cong.getAddressId());
			txtAddress.setText(address == null ? "" : address.toString());
			chkAutomailEnabled.setSelection(cong.getAutomailerEnbled());
			chkAutomailEnabled.setEnabled(true);
		}
		// Button states depend on the held address through isAddEnabled, so they are rechecked
		// after each selection.
		checkButtons();
	}

	public DomCongregation getCongregation() {
		// No id is set on the result; the address id comes from the held address, or is null when
		// there is none.
		DomCongregation result = new DomCongregation();
		result.setName(getAttributeText());
		result.setLocation(getCongLocation());
		result.setEMail(getEMail());
		result.setAddressId(address == null ? null : address.getId());
		result.setAutomailerEnabled(getAutomailEnabled());
		return result;
	}

	public Boolean getAutomailEnabled() {
		return chkAutomailEnabled.getSelection();
	}
	public String getCongLocation() {
		return txtLocation.getText();
	}
	public String getEMail() {
		return txtEMail.getText();
	}
	public Integer getAddressId() {
		return address == null ? null : address.getId();
	}

	@Override
	public boolean isAddEnabled() {
		// For example, with a name entered but no address chosen, getAddressId is null and this
		// returns false.
		return super.isAddEnabled() && getAddressId() != null;
	}

	/**
	 * Opens address sequence to add or modify address.
	 * @see SeqNewAddress
	 * @see SeqModifyAddress
	 */
	private void modifyAddress() {
		// With no address a new one is created; otherwise the held one is modified. If the
		// sequence is not completed, address keeps its previous value.
		if(address == null)
		{
			if(seqNew == null)
				seqNew = new SeqNewAddress(getShell());
			seqNew.setCongregationAddress(true);
			if(Sequence.execSequence(seqNew) == Sequence.SeqResult.SeqCompleted)
			{
				address = seqNew.getAddress();
			}
		}
		else
		{
			if(seqModify == null)
				seqModify = new SeqModifyAddress(getShell());
			seqModify.setAddress(address);
			seqModify.setCongregationAddress(true);
			if(Sequence.execSequence(seqModify) == Sequence.SeqResult.SeqCompleted)
			{
				address = seqModify.getAddress();
			}
		}
		// After a cancelled new-address sequence address is still null, so the text is left as it
		// was.
		if(address != null)
			txtAddress.setText(address.toString());
		checkButtons();
	}

	/**
	 * Loads congregation address object {@link #address}.
	 */
	private void loadCongAddress(Integer id) {
		// A congregation without an address id needs no database read.
		if(id == null)
		{
			address = null;
			txtAddress.setText("");
			return;
		}
		Operation.run(getShell(), true, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor p) throws InvocationTargetException, InterruptedException
				{
					try {
						p.beginTask(Resources.getMsgString("Load.Loading"), IProgressMonitor.UNKNOWN);
						address = MAddress.instance().get(id);
						p.done();
					}
					catch(SQLException ex)
					{
						p.done();
						// The session is rolled back and the error is reported; address keeps the
						// value it had before this call.
						Session.rollback();
						SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("Load"));
					}
					catch (ObjectNotFound ex) {
						p.done();
						Session.rollback();
						SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("Load"));
					}
				}
			}
		);
		// Runs after Operation.run returns and shows whatever address holds at that point.
		txtAddress.setText(address == null ? "" : address.toString());
	}
}
