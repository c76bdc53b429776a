/*
 * Lets the user narrow a person list by last and first name and pick officiants from it, building
 * on VAbstractSelectPerson. The Search button copies the typed names and the all-persons checkbox
 * into fields and runs load under a progress operation. refresh then hands the loaded list to
 * setPersons. load picks its source from the checkbox: public persons through MPersonSwt,
 * otherwise users of the session's congregation through MUserSwt.
 */
package eelk.koguja.app.view;

import eelk.koguja.app.dao.dao.MPersonSwt;
import eelk.koguja.app.dao.dao.MUserSwt;
import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.util.Resources;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class VSelectOfficiant extends VAbstractSelectPerson {
	public static final Logger logger = LogManager.getLogger(VSelectOfficiant.class);
	
	/**
	 * Result of the last load. refresh shows whatever is here, so a failed load leaves the
	 * previous list in place.
	 */
	private List<DomPerson> officiants;
	/**
	 * The search criteria are captured at search time, not read live from the text fields. They
	 * stay null until the first search, so any earlier load passes null names.
	 */
	private String firstName = null;
	private String lastName = null;
	private boolean searchAll = false;
	
	private Text txtLastName;
	private Text txtFirstName;
	private Button chkAllPersons;
	private Button btnSearch;
	private Button btnClear;
	
	public VSelectOfficiant(Composite parent) {
		super(parent);
	}

	public VSelectOfficiant(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	public void load(IProgressMonitor monitor) throws SQLException, ObjectNotFound {
		monitor.beginTask(Resources.getMsgString("Load.Loading"), IProgressMonitor.UNKNOWN);
		// The checkbox value captured by search decides the source: when it is set, the wider
		// public person list is used; otherwise only users of the congregation held in Session.
		if (searchAll) {
			officiants = MPersonSwt.listPublicPersons(firstName, lastName, null, null, true);
		}
		else {
			officiants = MUserSwt.congregationUsers(Session.congregation().getId(), firstName, lastName);
		}
		monitor.done();
	}

	@Override
	public void refresh() {
		setPersons(officiants);
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// The superclass handler runs first for every event; the checks below only catch this
		// view's own Search and Clear buttons.
		super.widgetSelected(e);
		
		if(btnSearch == e.getSource()) {
			search();
		}
		else if(btnClear == e.getSource()) {
			clearSearchControls();
		}
	}

	@Override
	protected void initControls() {
		// Search conditions use a three-column grid: label, text and button on each of the first
		// two rows, then a blank cell and the checkbox. They are created before
		// super.initControls(), so they come ahead of the superclass's controls among this
		// composite's children.
		Composite cmpConditions = new Composite(this, SWT.NONE);
		cmpConditions.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cmpConditions.setLayout(new GridLayout(3, false));
		{
			Label lblLastName = new Label(cmpConditions, SWT.NONE);
			lblLastName.setText(Resources.getString("VSelectOfficiant.lblLastName")); //$NON-NLS-1$
			lblLastName.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

			txtLastName = new Text(cmpConditions, SWT.BORDER);
			txtLastName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			
			btnSearch = new Button(cmpConditions, SWT.PUSH);
			btnSearch.setText(Resources.getGenString("Search")); //$NON-NLS-1$
			btnSearch.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
			btnSearch.addSelectionListener(this);

			Label lblFirstName = new Label(cmpConditions, SWT.NONE);
			lblFirstName.setText(Resources.getString("VSelectOfficiant.lblFirstName")); //$NON-NLS-1$
			lblFirstName.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

			txtFirstName = new Text(cmpConditions, SWT.BORDER);
			txtFirstName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			btnClear = new Button(cmpConditions, SWT.PUSH);
			btnClear.setText(Resources.getGenString("Clear")); //$NON-NLS-1$
			btnClear.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
			btnClear.addSelectionListener(this);
			
			// Empty placeholder that fills the first column so the checkbox lines up under the
			// text fields.
			new Label(cmpConditions, SWT.NONE);
			// The checkbox has no listener; its state is read only when Search is pressed.
			chkAllPersons = new Button(cmpConditions, SWT.CHECK);
			chkAllPersons.setText(Resources.getString("VSelectOfficiant.chkAllPersons")); //$NON-NLS-1$
			chkAllPersons.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		}
		
		super.initControls();
	}

	private void search() {
		// Snapshot of the criteria taken before the operation starts, so load itself never reads
		// the widgets.
		firstName = txtFirstName.getText();
		lastName = txtLastName.getText();
		searchAll = chkAllPersons.getSelection();
		Operation.run(getShell(), true,  new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException,
					InterruptedException {
				try {
					// Errors are reported through SwtExceptionHandler rather than rethrown, so the
					// runnable ends normally and refresh below still runs.
					load(monitor);
					monitor.done();
				} catch (SQLException ex) {
					monitor.done();
					SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("Search")); //$NON-NLS-1$
				} catch (ObjectNotFound ex) {
					monitor.done();
					SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("ObjectNotFound")); //$NON-NLS-1$
				}
			}
		});
		// Pushes officiants into the list once Operation.run has returned. If load threw, the
		// previous list is shown again.
		refresh();
	}
	
	private void clearSearchControls() {
		// Only the name fields are reset; the checkbox, the captured criteria and the shown list
		// stay as they are until the next search.
		txtFirstName.setText(""); //$NON-NLS-1$
		txtLastName.setText(""); //$NON-NLS-1$
	}
}
