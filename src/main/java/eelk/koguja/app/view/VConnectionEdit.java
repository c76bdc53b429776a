/*
 * Edits the database connection settings in a form of labelled text fields and an SSL check box
 * laid out in two grid columns. load builds a fresh DomConnection and fills it, refresh copies its
 * values into the controls, collect copies the trimmed control text back, and save hands the
 * object to the preferences and writes them. refresh, collect and save all use the object made by
 * load, so load must run before any of them.
 */
package eelk.koguja.app.view;

import eelk.koguja.app.preference.preference.MConnection;
import eelk.koguja.app.preference.preference.Preferences;
import eelk.koguja.lib.model.DomConnection;
import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.Util;

import java.sql.SQLException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Settings of the database connection: host, port, database and SSL. They
 * are kept in the preferences (MConnection).
 */
public class VConnectionEdit extends VEdit {

	/**
	 * Created anew by each load and shared by refresh, collect and save, so it stays null until
	 * load has run.
	 */
	private DomConnection connection;

	private Text txtHost;
	private Text txtPort;
	private Text txtDatabase;
	private Button chkSsl;

	public VConnectionEdit(Composite parent) {
		this(parent, SWT.NONE);
	}

	public VConnectionEdit(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * @return the connection being edited
	 */
	public DomConnection getConnection() {
		return connection;
	}

	@Override
	protected void initControls() {
		// Two columns: each createText call adds a label in the first column and its field in the
		// second.
		setLayout(new GridLayout(2, false));
		txtHost = createText("VConnectionEdit.lblHost");
		txtPort = createText("VConnectionEdit.lblPort");
		txtDatabase = createText("VConnectionEdit.lblDatabase");
		// An empty label fills the first column, so the SSL check box lands in the second column
		// under the text fields.
		new Label(this, SWT.NONE);
		chkSsl = new Button(this, SWT.CHECK);
		chkSsl.setText(Resources.getString("VConnectionEdit.chkSsl"));
	}

	private Text createText(String labelKey) {
		Label lbl = new Label(this, SWT.NONE);
		lbl.setText(Resources.getString(labelKey));
		lbl.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		Text txt = new Text(this, SWT.BORDER | SWT.SINGLE);
		txt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return txt;
	}

	/**
	 * Reads the connection the login uses: the preferences, overridden by the
	 * system properties db.*.
	 */
	@Override
	public void load(IProgressMonitor monitor) {
		connection = new DomConnection();
		MConnection.instance().load(connection);
		MConnection.instance().init(connection);
	}

	@Override
	public void refresh() {
		txtHost.setText(Util.d(connection.getHost()));
		txtPort.setText(Util.d(connection.getPort()));
		txtDatabase.setText(Util.d(connection.getDatabaseName()));
		chkSsl.setSelection(connection.getHasSsl());
	}

	@Override
	public boolean collect() {
		// The text is trimmed, so spaces around a host, port or database name are never stored;
		// collect checks nothing and always returns true.
		connection.setHost(txtHost.getText().trim());
		connection.setPort(txtPort.getText().trim());
		connection.setDatabaseName(txtDatabase.getText().trim());
		connection.setHasSsl(chkSsl.getSelection());
		return true;
	}

	/**
	 * Stores the connection in the preferences and writes them.
	 */
	@Override
	public boolean save(IProgressMonitor monitor) throws SQLException {
		MConnection.instance().save(connection);
		Preferences.save();
		return true;
	}
}
