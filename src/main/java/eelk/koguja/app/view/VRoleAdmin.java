/*
 * Role administration panel built on VAttributes: a table of role names, a name text and add,
 * modify and delete buttons. Each button runs one database change inside a progress runnable
 * through Operation.run: the MRole call, a commit and load, which reloads the roles field; an
 * SQLException rolls back and is reported. After the runnable, refresh pushes the roles field into
 * the table. Modify and delete first ask for confirmation and return -1 if it is declined.
 */
package eelk.koguja.app.view;

import eelk.koguja.app.util.util.GuiUtil;
import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.dao.MRole;
import eelk.koguja.lib.model.DomRole;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.util.Resources;

import java.sql.SQLException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;

public class VRoleAdmin extends VAttributes<DomRole> implements SelectionListener {
	private static final Logger logger = LogManager.getLogger(VRoleAdmin.class);
	
	/**
	 * Last list loaded by load; refresh shows it in the table.
	 */
	private List<DomRole> roles;
	
	/**
	 * Create the composite.
	 * @param parent
	 */
	public VRoleAdmin(Composite parent) {
		super(parent);
	}
	public VRoleAdmin(Composite parent, int style) {
		super(parent, style);
	}
	
	@Override
	protected void initControls() {}
	
	@Override
	protected void initControlsHere() {
		// The superclass creates the table, text and buttons first, so the getters below return
		// existing widgets.
		super.initControlsHere();
		setTableHeaderText(Resources.getString("VRoleAdmin.colName"));
		setNameLabelText(Resources.getString("VRoleAdmin.lblName"));
		
		getVwrAttributes().packColumns();			
		setTitle(Resources.getString("VRoleAdmin.Title"));
		
		getBtnAdd().addSelectionListener(this);
		getBtnModify().addSelectionListener(this);
		getBtnDelete().addSelectionListener(this);
	}
	
	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		// A default selection is handled like a normal click.
		widgetSelected(e);
	}
	
	@Override
	public void widgetSelected(SelectionEvent e) {
		if (e.getSource().equals(getBtnAdd())) {
			createRole();
		} else if (e.getSource().equals(getBtnModify())) {
			// Renames the selected role to whatever the name text currently holds.
			modifyRole((DomRole) getSelectedObject(), getAttributeText());
		} else if (e.getSource().equals(getBtnDelete())) {
			deleteRole((DomRole) getSelectedObject());
		}
	}
	
	private int createRole() {
		String newRoleName = getAttributeText();
		DomRole domRole = new DomRole();
		domRole.setName(newRoleName);

		IRunnableWithProgress r = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor p) {
				p.beginTask(Resources.getMsgString("CreatingObject"), IProgressMonitor.UNKNOWN);
				try {
					MRole.instance().create(domRole);
					// load runs inside the try, so a failed reload after the commit also triggers
					// rollback and the error report.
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

	    // If the runnable failed, roles still holds the earlier list and the table is redrawn from
	    // it.
	    refresh();
	    return 0;
	}

	private int modifyRole(DomRole domRole, String newName) {
		if (!GuiUtil.confirmationDialog(getShell(), "Msg.ConfirmRoleMod", domRole.getName(), newName))
			return -1;

		// The new name is set on the result of clone() rather than on the selected object; the
		// table shows it only after load and refresh.
		final DomRole role = domRole.clone();
		role.setName(newName);
		
		IRunnableWithProgress r = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor p) {
				p.beginTask(Resources.getMsgString("Save.Saving"), IProgressMonitor.UNKNOWN);
				try {
					MRole.instance().modify(role);
					Session.connection().commit();
					load(p);
					p.done();
				} catch (SQLException e) {
					p.done();
					Session.rollback();
					SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("Load"));
				}
			}
		};
		Operation.run(getShell(), true, r);

	    refresh();
	    return 0;
	}

	private int deleteRole(DomRole domRole) {
		if (!GuiUtil.confirmationDialog(getShell(), "Msg.ConfirmRoleDel", domRole.getName()))
			return -1;
		
	    final DomRole role = domRole;
		IRunnableWithProgress r = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor p) {
				p.beginTask(Resources.getMsgString("DeletingObject"), IProgressMonitor.UNKNOWN);
				try {
					// Deletes by id; a missing row raises ObjectNotFound, reported with a message
					// key built from the "Delete" and "ObjectNotFound" error strings.
					MRole.instance().delete(role.getId());
					Session.connection().commit();
					load(p);
					p.done();
				} catch (SQLException e) {
					p.done();
					Session.rollback();
					SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("Load"));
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
	    getVwrAttributes().setSelectedObject(domRole.getId());
		return 0;
	}
	
	public void load(IProgressMonitor p) throws SQLException {
		// Replaces the whole list rather than updating it.
		roles = MRole.listRoles();
	}

	
	public void refresh() {
		// roles is null until load has run once.
		setSource(roles);
	}
	
}
