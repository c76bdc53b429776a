/*
 * Shows a login form that runs in two stages: asking for user name and password, or asking for a
 * congregation. askUserName and askCongregation set a flag and call setMode, which enables only
 * the widgets of the current stage. modifyText runs checkMandatory, which enables an externally
 * supplied login button once the required input is present. Dispose listeners copy each widget's
 * value into a field, so the getters keep returning the entered values after the widgets are gone.
 */
package eelk.koguja.app.view;

import eelk.koguja.app.viewer.DomComboViewer;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.util.Resources;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class VLogin extends View implements DisposeListener, ModifyListener {
	/**
	 * These three values are cached by widgetDisposed and returned once the widgets are disposed.
	 */
	private int selectedItemId;
	private String userName;
	private String password;
	private Button btnLogin = null;
	private Button btnDetails = null;
	private boolean askingUsername = true;
	private DomComboViewer<DomCongregation> vwrCongregation;
	private Text txtUser;
	private Text txtPass;
	private Combo cmbCongregation;

	public VLogin(Composite parent) {
		this(parent, SWT.NONE);
	}

	public VLogin(Composite parent, int style) {
		super(parent, style);
		// setMode dereferences the widgets, so they must already exist when the superclass
		// constructor returns.
		setMode();
	}

	/**
	 * After disposal this returns the id cached when the combo went away.
	 */
	public int getSelectedCongId() {
		if (isDisposed() || cmbCongregation.isDisposed())
			return selectedItemId;
		return vwrCongregation.getSelectedObjectID();
	}

	public void setSelectedCong(int id) {
		vwrCongregation.setSelectedObject(id);
	}

	public String getUserName() {
		return !isDisposed() && !txtUser.isDisposed() ? txtUser.getText() : userName;
	}

	public void setUserName(String value) {
		// Text.setText raises a modify event, so modifyText re-evaluates the login button;
		// setPassword does the same.
		txtUser.setText(value);
	}

	public String getPassword() {
		return !isDisposed() && !txtPass.isDisposed() ? txtPass.getText() : password;
	}

	public void setPassword(String value) {
		txtPass.setText(value);
	}

	public boolean isUserNameAsked() {
		return askingUsername;
	}

	public void askUserName() {
		askingUsername = true;
		setMode();
	}

	public void askCongregation() {
		askingUsername = false;
		setMode();
	}

	public boolean isCongregationAsked() {
		return !askingUsername;
	}

	public void setCongregations(List<DomCongregation> list) {
		vwrCongregation.setSource(list);
	}

	/**
	 * The button state is checked at once, so a form with empty fields shows the button disabled.
	 */
	public void setLoginButton(Button value) {
		btnLogin = value;
		checkMandatory();
	}

	public Button getDetailsButton() {
		return btnDetails;
	}

	/**
	 * Only setMode reads this button, so it is enabled or disabled at the next stage change.
	 */
	public void setDetailsButton(Button value) {
		btnDetails = value;
	}

	@Override
	public void modifyText(ModifyEvent e) {
		// Events from other sources are ignored.
		if (txtUser == e.getSource() || txtPass == e.getSource() || cmbCongregation == e.getSource())
			checkMandatory();
	}

	// keeps the entered values available after the widgets are disposed
	@Override
	public void widgetDisposed(DisposeEvent e) {
		// Each widget reports its own disposal, and each branch copies the one value that widget
		// still holds at that moment.
		if (txtUser == e.getSource())
			userName = txtUser.getText();
		else if (txtPass == e.getSource())
			password = txtPass.getText();
		else if (cmbCongregation == e.getSource())
			selectedItemId = vwrCongregation.getSelectedObjectID();
	}

	@Override
	protected void initControls() {
		setLayout(new GridLayout(2, false));
		Label lblUser = new Label(this, SWT.NONE);
		lblUser.setText(Resources.getString("VLogin.lblUser"));
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_END);
		lblUser.setLayoutData(data);
		txtUser = new Text(this, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		txtUser.setLayoutData(data);
		txtUser.addDisposeListener(this);
		txtUser.addModifyListener(this);
		Label lblPass = new Label(this, SWT.NONE);
		lblPass.setText(Resources.getString("VLogin.lblPass"));
		data = new GridData(GridData.HORIZONTAL_ALIGN_END);
		lblPass.setLayoutData(data);
		txtPass = new Text(this, SWT.BORDER | SWT.PASSWORD);
		data = new GridData(GridData.FILL_HORIZONTAL);
		txtPass.setLayoutData(data);
		txtPass.addDisposeListener(this);
		txtPass.addModifyListener(this);
		Label lblCongregation = new Label(this, SWT.NONE);
		lblCongregation.setText(Resources.getString("VLogin.lblCongregation"));
		data = new GridData(GridData.HORIZONTAL_ALIGN_END);
		lblCongregation.setLayoutData(data);
		cmbCongregation = new Combo(this, SWT.READ_ONLY | SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		cmbCongregation.setLayoutData(data);
		cmbCongregation.addModifyListener(this);
		cmbCongregation.addDisposeListener(this);
		// The viewer maps the combo's entries to congregation objects and their ids for the
		// selection getters and setters.
		vwrCongregation = new DomComboViewer<DomCongregation>(cmbCongregation);
	}

	protected void setMode() {
		txtUser.setEnabled(isUserNameAsked());
		txtPass.setEnabled(isUserNameAsked());
		cmbCongregation.setEnabled(isCongregationAsked());
		if (null != btnDetails)
			btnDetails.setEnabled(null == Session.current());
	}

	protected void checkMandatory() {
		if (null == btnLogin)
			return;

		boolean enable = true;
		// An empty user name or password always disables login. The congregation choice counts
		// only in the congregation stage, where a selection index of -1 means nothing is chosen.
		enable &= !txtUser.getText().equals("");
		enable &= !txtPass.getText().equals("");
		if (!askingUsername)
			enable &= cmbCongregation.getSelectionIndex() >= 0;
		btnLogin.setEnabled(enable);
	}
}
