/*
 * Lists the donation intended uses of the session's congregation and lets the user add, rename and
 * delete them with the add, modify and delete buttons of the inherited attribute table. Each
 * action runs as a progress operation that changes the database, commits and then reloads the list
 * with load. After the operation, refresh puts the list into the table. On an SQL error the work
 * is rolled back and reported, and refresh shows whatever list load last produced.
 */
package eelk.koguja.app.view;

import eelk.koguja.app.util.util.GuiUtil;
import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.dao.MDonationUse;
import eelk.koguja.lib.model.DomDonationUse;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.util.Resources;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;

/**
 * Administration of the intended uses of donations of the current congregation.
 */
public class VDonationIntendedUses extends VAttributes<DomDonationUse> {

	private static final Logger logger = LogManager.getLogger(VDonationIntendedUses.class);

	/** intended uses of the current congregation */
	private List<DomDonationUse> intendedUses;

	public VDonationIntendedUses(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected void initControlsHere() {
		super.initControlsHere();
		setTitle(MessageFormat.format(Resources.getString("VDonationIntendedUses.Title"),
				Session.congregation().getName()));
		setTableHeaderText(Resources.getString("VDonationIntendedUses.colName"));
		setNameLabelText(Resources.getString("VDonationIntendedUses.lblName"));
		getVwrAttributes().packColumns();

		// This view listens to its own buttons, and widgetSelected tells them apart by the event
		// source.
		getBtnAdd().addSelectionListener(this);
		getBtnModify().addSelectionListener(this);
		getBtnDelete().addSelectionListener(this);
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		if (e.getSource().equals(getBtnAdd())) {
			createIntendedUse();
		} else if (e.getSource().equals(getBtnModify())) {
			modifyIntendedUse(getSelectedObject(), getAttributeText());
		} else if (e.getSource().equals(getBtnDelete())) {
			deleteIntendedUse(getSelectedObject());
		}
	}

	private void createIntendedUse() {
		// The new use takes its name from the text field and belongs to the session's
		// congregation.
		final DomDonationUse use = new DomDonationUse();
		use.setName(getAttributeText());
		use.setCongregationId(Session.congregation().getId());
		IRunnableWithProgress r = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor p) {
				p.beginTask(Resources.getMsgString("CreatingObject"), IProgressMonitor.UNKNOWN);
				try {
					MDonationUse.instance().create(use);
					// The commit comes before the reload, so the list read by load includes the
					// change; on an SQL error the catch rolls back instead and load is skipped.
					Session.connection().commit();
					load(p);
					p.done();
				} catch (SQLException e) {
					p.done();
					Session.rollback();
					SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("Create"));
				}
			}
		};
		Operation.run(getShell(), true, r);
		// Shows intendedUses as load last left it, so if the operation failed before load, the
		// previous list is shown again.
		refresh();
	}

	private void modifyIntendedUse(DomDonationUse domUse, String newName) {
		// Nothing changes unless the user confirms; the old and the new name are passed to the
		// confirmation message.
		if (!GuiUtil.confirmationDialog(getShell(), "Msg.ConfirmDonationIntendedUseMod", domUse.getName(), newName))
			return;
		final DomDonationUse use = domUse.clone();
		use.setName(newName);
		IRunnableWithProgress r = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor p) {
				p.beginTask(Resources.getMsgString("Save.Saving"), IProgressMonitor.UNKNOWN);
				try {
					MDonationUse.instance().modify(use);
					Session.connection().commit();
					load(p);
					p.done();
				} catch (SQLException e) {
					p.done();
					Session.rollback();
					SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("Modify"));
				}
			}
		};
		Operation.run(getShell(), true, r);
		refresh();
	}

	private void deleteIntendedUse(DomDonationUse domUse) {
		if (!GuiUtil.confirmationDialog(getShell(), "Msg.ConfirmDonationIntendedUseDel", domUse.getName()))
			return;
		// Only the id is captured for the worker; an ObjectNotFound from delete is rolled back and
		// reported with its own message.
		final int id = domUse.getId();
		IRunnableWithProgress r = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor p) {
				p.beginTask(Resources.getMsgString("DeletingObject"), IProgressMonitor.UNKNOWN);
				try {
					MDonationUse.instance().delete(id);
					Session.connection().commit();
					load(p);
					p.done();
				} catch (SQLException e) {
					p.done();
					Session.rollback();
					SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("Delete"));
				} catch (ObjectNotFound e) {
					p.done();
					Session.rollback();
					SwtExceptionHandler.instance().Ex(e, logger,
							Resources.getErrString("Delete") + "." + Resources.getErrString("ObjectNotFound"));
				}
			}
		};
		Operation.run(getShell(), true, r);
		refresh();
	}

	/**
	 * Replaces the whole list from the database for the current congregation; the monitor is not
	 * used.
	 */
	public void load(IProgressMonitor p) throws SQLException {
		intendedUses = MDonationUse.listDonationUses(Session.congregation().getId());
	}

	public void refresh() {
		setSource(intendedUses);
	}
}
