/*
 * Simple donation search form with two text fields, surname and given name, side by side. fillExp
 * copies the field text into a DonationExpression's last and first name, loadExp copies them back,
 * and the Enter listener is attached to both fields so either one can submit the search.
 */
package eelk.koguja.app.view;

import eelk.koguja.lib.search.DonationExpression;
import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.Util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Simple search of donations: surname and given name of the donor.
 */
public class VDonationSearchSimple extends VSimpleSearch<DonationExpression> {
	private Text txtSurename;
	private Text txtGivenName;

	public VDonationSearchSimple(Composite parent) {
		this(parent, SWT.NONE);
	}

	public VDonationSearchSimple(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected void initControls() {
		FormLayout formLayout = new FormLayout();
		formLayout.marginWidth = 5;
		formLayout.marginHeight = 5;
		setLayout(formLayout);
		Label lblSurename = new Label(this, SWT.LEFT);
		lblSurename.setText(Resources.getString("VDonationSearchSimple.lblSurename"));
		txtSurename = new Text(this, SWT.BORDER | SWT.SINGLE);
		// Both fields are limited to MAX_TEXT_SIZE characters.
		txtSurename.setTextLimit(MAX_TEXT_SIZE);
		Label lblGivenName = new Label(this, SWT.LEFT);
		lblGivenName.setText(Resources.getString("VDonationSearchSimple.lblGivenName"));
		txtGivenName = new Text(this, SWT.BORDER | SWT.SINGLE);
		txtGivenName.setTextLimit(MAX_TEXT_SIZE);

		// Each label is centred vertically on its own field. The surname pair fills the left half,
		// and the given-name pair starts 25 pixels past the middle and runs to the right edge.
		FormData data = new FormData();
		data.top = new FormAttachment(txtSurename, 0, SWT.CENTER);
		data.left = new FormAttachment(0, 0);
		lblSurename.setLayoutData(data);
		data = new FormData();
		data.left = new FormAttachment(lblSurename, 5);
		data.right = new FormAttachment(50, 0);
		txtSurename.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(txtGivenName, 0, SWT.CENTER);
		data.left = new FormAttachment(50, 25);
		lblGivenName.setLayoutData(data);
		data = new FormData();
		data.left = new FormAttachment(lblGivenName, 5);
		data.right = new FormAttachment(100, 0);
		txtGivenName.setLayoutData(data);
	}

	@Override
	public void registerSubmitOnEnter(KeyListener keyListener) {
		txtSurename.addKeyListener(keyListener);
		txtGivenName.addKeyListener(keyListener);
	}

	@Override
	public void fillExp(DonationExpression e) {
		e.lastName.setValue(Util.c(txtSurename.getText()));
		e.firstName.setValue(Util.c(txtGivenName.getText()));
	}

	@Override
	public void loadExp(DonationExpression e) {
		txtSurename.setText(Util.d(e.lastName.getValue()));
		txtGivenName.setText(Util.d(e.firstName.getValue()));
	}

	@Override
	public DonationExpression createExp() {
		return new DonationExpression();
	}

	@Override
	public VMain.SearchMode getMode() {
		// Tells the main window that this form searches donations.
		return VMain.SearchMode.DONATION;
	}
}
