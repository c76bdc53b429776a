/*
 * Maintains the shared list of group names, using the attribute panel itself as the whole view.
 * `initControlsHere` sets the header, label and title, and routes the three buttons to
 * `widgetSelected`, which dispatches to create, modify or delete. Each action runs a DAO call, a
 * commit and `load` inside a progress runnable, rolling back and reporting on failure. `refresh`
 * then shows the `groupNames` field, so `load` must have filled it first.
 */
package eelk.koguja.app.view;

import eelk.koguja.app.util.util.GuiUtil;
import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.dao.MGroupName;
import eelk.koguja.lib.model.DomGroupName;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.util.Resources;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;

public class VGroupNameAdmin extends VAttributes<DomGroupName> implements SelectionListener
{
	private static final Logger logger = LogManager.getLogger(VGroupNameAdmin.class);
	
	/**
	 * Filled by `load` and displayed by `refresh`; every create, modify and delete re-reads it
	 * after committing.
	 */
	private List<DomGroupName> groupNames;

	public VGroupNameAdmin(Composite parent) {
		super(parent);
	}
	
	public VGroupNameAdmin(Composite parent, int style) {
		super(parent, style); 
	}
	
	@Override
	protected void initControls(){}

	@Override
	protected void initControlsHere()
	{
		// The base panel builds its table and buttons first, and the calls below depend on them.
		super.initControlsHere();
		
		setTableHeaderText(Resources.getString("VGroupNameAdmin.colName"));
		setNameLabelText(Resources.getString("VGroupNameAdmin.lblName"));
		getVwrAttributes().packColumns();
		setTitle(Resources.getString("VGroupNameAdmin.Title"));
		
		getBtnAdd().addSelectionListener(this);
		getBtnModify().addSelectionListener(this);
		getBtnDelete().addSelectionListener(this);
	}
	
	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		widgetSelected(e);
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		// Modify passes the selected group name together with the current attribute text as its
		// new name.
		if(e.getSource().equals(getBtnAdd())) createGroupName();
		else if(e.getSource().equals(getBtnModify())) modifyGroupName((DomGroupName) getSelectedObject(), getAttributeText());
		else if(e.getSource().equals(getBtnDelete())) deleteGroupName((DomGroupName) getSelectedObject());
	}

	/**
	 * Creates a group name from the attribute text without asking for confirmation, and always
	 * returns 0.
	 */
	private int createGroupName()
	{
		final String newGroupNameName = getAttributeText();
		final DomGroupName domGroupName = new DomGroupName();
		domGroupName.setName(newGroupNameName);
		IRunnableWithProgress r = new IRunnableWithProgress()
		{
			public void run(IProgressMonitor p)
			{
				p.beginTask(Resources.getMsgString("CreatingObject"),-1);
				try
				{
					MGroupName.instance().create(domGroupName);
					Session.connection().commit();
					// The list is reloaded within the same runnable after the commit, so the
					// following `refresh` shows the change.
					load(p);
					p.done();
				} catch (SQLException e)
				{
					p.done();
					Session.rollback();
					SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("Create"));
				}
			}
		};
		Operation.run(getShell(),true,r);
		refresh();
		return 0;
	}

	private int modifyGroupName(DomGroupName domGroupName, final String newName)
	{
		// The confirmation shows both the old and the new name; it returns -1 without saving if
		// the user declines.
		if(!GuiUtil.confirmationDialog(getShell(), "Msg.ConfirmGroupNameMod", domGroupName.getName(), newName))
		{
			return -1;
		}
		final DomGroupName groupName = (DomGroupName) domGroupName.clone();
		groupName.setName(newName);
		final List<DomGroupName> initialGroupNames = new ArrayList<>();
		initialGroupNames.addAll(groupNames);
		IRunnableWithProgress r = new IRunnableWithProgress()
		{
			public void run(IProgressMonitor p)
			{
				p.beginTask(Resources.getMsgString("Save.Saving"),-1);
				try
				{
					MGroupName.instance().modify(groupName);
					Session.connection().commit();
					load(p);
					p.done();
				} catch (SQLException e)
				{
					p.done();
					Session.rollback();
					SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("Load"));
				}
			}
		};
		Operation.run(getShell(),true,r);
		refresh();
		return 0;
	}
	
	/**
	 * Asks for confirmation (-1 if declined), then deletes by id, commits and reloads the list.
	 */
	private int deleteGroupName(DomGroupName domGroupName)
	{
		if(!GuiUtil.confirmationDialog(getShell(),"Msg.ConfirmGroupNameDel", domGroupName.getName()))
		{
			return -1;
		}
		final DomGroupName groupName = domGroupName;
		IRunnableWithProgress r = new IRunnableWithProgress()
		{
			public void run(IProgressMonitor p)
			{
				p.beginTask(Resources.getMsgString("DeletingObject"),-1);
				try
				{
					MGroupName.instance().delete(groupName.getId());
					Session.connection().commit();
					load(p);
					p.done();
				} catch (SQLException e)
				{
					p.done();
					Session.rollback();
					SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("Load"));
				} catch (ObjectNotFound e)
				{
					p.done();
					Session.rollback();
					SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("Delete")+"."+Resources.getErrString("ObjectNotFound"));
				}
			}
		};
		Operation.run(getShell(),true,r);
		refresh();
		return 0;
	}
	
	public void load(IProgressMonitor p) throws SQLException
	{
		groupNames = MGroupName.listGroupNames();
	}
	
	/**
	 * Only pushes the current `groupNames` to the panel; call `load` first to pick up database
	 * changes.
	 */
	public void refresh()
	{
		setSource(groupNames);
	}

}
