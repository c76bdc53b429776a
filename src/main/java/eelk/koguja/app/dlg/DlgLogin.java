/*
 * Builds the login dialog around a VLogin view and keeps the user name and password reachable both
 * before the view exists and after it is disposed. Each setter writes to the live view, or else to
 * a field. createDialogArea copies those fields, the congregation list and the default
 * congregation into the new view. widgetDisposed copies the typed values back into the fields, and
 * each getter then returns them. createContents gives the view the OK button and the button with
 * id 13, and listens to the latter. Pressing it with no current session sets dialogCode to 22 and
 * closes the dialog.
 */
package eelk.koguja.app.dlg;

import eelk.koguja.app.view.VLogin;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.util.Resources;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Sisselogimise dialoog
 */
public class DlgLogin extends OKCancelDetailsDialog implements DisposeListener, SelectionListener {

	private static final int MIN_WIDTH = 300;
	private static final int MIN_HEIGHT = 172;

	/**
	 * Stays 0 unless widgetSelected sets it to 22 just before closing; it is public so it can be
	 * read after the dialog has closed.
	 */
	public int dialogCode = 0;

	VLogin vwLogin;
	private String userName;
	private String password;
	private List<DomCongregation> congregations;
	private Integer defaultCongregationId;

	public DlgLogin(IShellProvider parentShell) {
		super(parentShell);
	}

	public String getUserName() {
		// While the view is alive its text wins; after disposal the value saved by widgetDisposed,
		// or set earlier through setUserName, is returned.
		return vwLogin.isDisposed() ? userName : vwLogin.getUserName();
	}

	public void setUserName(String value) {
		// The null check lets the caller set a value before createDialogArea has created the view;
		// the stored field is then pushed into the view when it is built.
		if (vwLogin != null && !vwLogin.isDisposed()) {
			vwLogin.setUserName(value);
		} else {
			userName = value;
		}
	}

	public String getPassword() {
		return vwLogin.isDisposed() ? password : vwLogin.getPassword();
	}

	public void setPassword(String value) {
		if (vwLogin != null && !vwLogin.isDisposed()) {
			vwLogin.setPassword(value);
		} else {
			password = value;
		}
	}

	public void setCongregations(List<DomCongregation> list) {
		this.congregations = list;
	}

	/**
	 * Unlike the name and password, this has no stored copy and is always read from the view.
	 */
	public int getSelectedCongId() {
		return vwLogin.getSelectedCongId();
	}

	public Integer getDefaultCong() {
		return defaultCongregationId;
	}

	public void setDefaultCong(Integer id) {
		this.defaultCongregationId = id;
	}

	/**
	 * Jätab meelde kasutajanime ja parooli enne vaate hävitamist
	 */
	@Override
	public void widgetDisposed(DisposeEvent e) {
		// Only the login view's own disposal is handled, so the saved values are exactly what the
		// user last typed.
		if (vwLogin == e.getSource()) {
			userName = vwLogin.getUserName();
			password = vwLogin.getPassword();
		}
	}

	@Override
	public Control createContents(Composite parent) {
		super.createContents(parent);
		getShell().setMinimumSize(MIN_WIDTH, MIN_HEIGHT);
		getShell().setText(Resources.getGenString("ProjectName"));
		// vwLogin was assigned during super.createContents, which calls createDialogArea, so it is
		// already usable here.
		vwLogin.setLoginButton(getButton(IDialogConstants.OK_ID));
		vwLogin.setDetailsButton(getButton(13));
		vwLogin.getDetailsButton().addSelectionListener(this);
		return parent;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite panel = (Composite) super.createDialogArea(parent);
		
		vwLogin = new VLogin(panel);
		vwLogin.addDisposeListener(this);
		vwLogin.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// With no preset name the view is asked to prompt for one instead.
		if (userName != null) {
			vwLogin.setUserName(userName);
		} else {
			vwLogin.askUserName();
		}
		if (password != null) {
			vwLogin.setPassword(password);
		}
		if (congregations != null) {
			vwLogin.setCongregations(congregations);
			// The default is selected before askCongregation, so the view starts from the preset
			// congregation when one is given.
			if (defaultCongregationId != null) {
				vwLogin.setSelectedCong(defaultCongregationId);
			}
			vwLogin.askCongregation();
		}

		return panel;
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		widgetSelected(e);
	}

	/**
	 * Detailide nupu vajutamisel, kui seanssi pole, sulgeb dialoogi
	 * detailide koodiga.
	 */
	@Override
	public void widgetSelected(SelectionEvent e) {
		// The details button closes the dialog only when Session.current() is null; with an active
		// session the click is ignored here.
		if (e.getSource() == vwLogin.getDetailsButton() && Session.current() == null) {
			dialogCode = 22;
			close();
		}
	}

}
