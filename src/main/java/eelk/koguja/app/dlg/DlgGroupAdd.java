/*
 * Adds a group through a dialog built on a VGroupAdd view, whose group-name data is loaded in a
 * progress operation when the contents are built. The dialog listens to the view's group-type
 * combo and name field and enables OK only while the view reports its mandatory fields filled.
 * checkMandatory first runs in create, after the buttons exist, and again on each selection or
 * text change. okPressed creates the group through MGroupSwt and commits. It then reloads the main
 * window's group list for the current congregation and refreshes it.
 */
package eelk.koguja.app.dlg;

import eelk.koguja.app.dao.dao.MGroupSwt;
import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.app.view.VGroupAdd;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomGroup;
import eelk.koguja.lib.util.Resources;

import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog DlgGroupAdd collects group name.
 * 
 */
public class DlgGroupAdd extends OKCancelDialog implements SelectionListener, ModifyListener {
	private static final Logger logger = LogManager.getLogger(DlgGroupAdd.class);
	private static final int MIN_WIDTH = 300;
	private static final int MIN_HEIGHT = 150;

	/**
	 * Created in createDialogArea; the listeners, the load runnable and okPressed all depend on
	 * it.
	 */
	private VGroupAdd vwGroupAdd;


	public DlgGroupAdd(Shell parentShell) {
		super(parentShell);
	}
	
	public DlgGroupAdd(IShellProvider parent) {
		super(parent);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Control createContents(Composite parent) {
		// super.createContents builds the dialog area, and with it vwGroupAdd, before the load
		// runnable below uses it.
		Composite panel = (Composite)super.createContents(parent);
		getShell().setText(Resources.getString("DlgGroupAdd"));
		getShell().setMinimumSize(MIN_WIDTH, MIN_HEIGHT);
		
		IRunnableWithProgress r = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor p) {
				p.beginTask(Resources.getString("Msg.LoadingGroupNames"), IProgressMonitor.UNKNOWN);
				try {
					vwGroupAdd.load(p);
					p.done();	// If it succeeds
				} catch (SQLException e) {
					p.done();
					SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("Load"));
				}
			}
		};

		Operation.run(getShell(), true, r);
		vwGroupAdd.refresh();
		return panel;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite panel = (Composite)super.createDialogArea(parent);
		vwGroupAdd = new VGroupAdd(panel);
		vwGroupAdd.setLayoutData(new GridData(GridData.FILL_BOTH));

		// The dialog itself is the listener, so any combo selection or name edit re-runs
		// checkMandatory.
		vwGroupAdd.getCmbGroupType().addSelectionListener(this);
		vwGroupAdd.getTxtGroupName().addModifyListener(this);
		return panel;
	}

	/**
	 * checkMandatory needs the OK button, which exists only after super.create, so OK starts
	 * disabled while the form is empty.
	 */
	@Override public void create() {
		super.create();
		checkMandatory();
	}

	@Override public void okPressed() {
		// Read from the view before the runnable is built and captured as final for use inside it.
		final DomGroup newGroup = vwGroupAdd.getGroup();
		IRunnableWithProgress r = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor p) {
				try {
					MGroupSwt.instance().create(newGroup);
					p.done();	// If it succeeds
					Session.connection().commit();
					// The group list is reloaded after the commit and the main view refreshed; on
					// SQLException the work is rolled back and reported instead.
					DlgMain.instance().getVMain().setGroups(MGroupSwt.listGroups(Session.current().getCongregation().getId()));
					DlgMain.instance().getVMain().refresh();
				} catch (SQLException e) {
					p.done();
					Session.rollback();
					SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("Save"));
				}
			}
		};
		Operation.run(getShell(), false, r);
		// The inherited okPressed follows in both outcomes; a failure has already been rolled back
		// and reported inside the runnable.
		super.okPressed();
	}

	/**
	 * A default selection, such as pressing Enter in the combo, is treated like a normal
	 * selection.
	 */
	@Override public void widgetDefaultSelected(SelectionEvent e) {
		widgetSelected(e);
	}

	@Override public void widgetSelected(SelectionEvent e) {
		checkMandatory();
	}

	@Override public void modifyText(ModifyEvent e) {
		checkMandatory();
	}

	private void checkMandatory() {
		boolean ok = vwGroupAdd.isMandatoryFilled();
		// Needs the button bar to exist, so this is only reached from create and from later user
		// events.
		getButton(IDialogConstants.OK_ID).setEnabled(ok);
	}
}
