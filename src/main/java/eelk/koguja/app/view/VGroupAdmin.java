/*
 * Lets an administrator maintain the groups of one congregation at a time. A read-only
 * congregation combo sits above an attribute panel that lists the groups, with a group-name combo,
 * a local-name text field and add, modify and delete buttons. `load` fetches the congregations and
 * group names, and `refresh` hands them to the combo viewers, selects the session's congregation
 * and loads its groups. Each button handler runs a DAO call, a commit and a re-read of the
 * `groups` field inside a progress runnable. `refreshGroups` then pushes that shared field to both
 * the panel and the main view. `initControls` must run before `refresh`, because the combo viewers
 * are created there.
 */
package eelk.koguja.app.view;

import eelk.koguja.app.dao.dao.MGroupSwt;
import eelk.koguja.app.dlg.DlgMain;
import eelk.koguja.app.util.util.GuiUtil;
import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.app.viewer.DomComboViewer;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.dao.MCongregation;
import eelk.koguja.lib.dao.MGroupName;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomGroup;
import eelk.koguja.lib.model.DomGroupName;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.util.IDbUtil;
import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.Util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class VGroupAdmin extends View implements SelectionListener
{
	private static final Logger logger = LogManager.getLogger(VGroupAdmin.class);
	
	/**
	 * Filled by `load` with the congregations for which the user holds Admin permission; it is the
	 * source of the congregation combo.
	 */
	private List<DomCongregation> congregations;
	/**
	 * The groups of the selected congregation, written by the runnables of every create, modify,
	 * delete and load method and read only by `refreshGroups`.
	 */
	private List<DomGroup> groups;
	/**
	 * Every group name from `MGroupName.listGroupNames`; it is the source of the name combo inside
	 * the groups panel.
	 */
	private List<DomGroupName> groupNames;
	private DomComboViewer<DomCongregation> vwrCongregation;
	private DomComboViewer<DomGroupName> vwrGroupNames;
	private Combo cmbCongregation;
	private VAttributes<DomGroup> vwGroups;
	private Group grpGroups;
	
	public VGroupAdmin(Composite parent) {
		super(parent);
	}
	
	public VGroupAdmin(Composite parent, int style) {
		super(parent, style); 
	}

	@Override
	protected void initControls()
	{
		/**
		 * Building GUI
		 */
		Composite cmpCongregation = new Composite(this, SWT.NONE);
		cmpCongregation.setLayout(new GridLayout(2,false));
		Label lblCongregation = new Label(cmpCongregation, SWT.NONE);
		lblCongregation.setText(Resources.getString("VGroupAdmin.lblCongregation"));
		lblCongregation.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		cmbCongregation = new Combo (cmpCongregation, SWT.BORDER | SWT.READ_ONLY);
		cmbCongregation.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		grpGroups = new Group(this, SWT.NONE);
		grpGroups.setLayout(new FillLayout(SWT.HORIZONTAL));
		grpGroups.setText(Resources.getString("VGroupAdmin.grpGroups"));
		// The panel runs in combo-box name mode: the combo picks a `DomGroupName`, while the extra
		// text field holds the group's own name, which is what gets saved.
		vwGroups = new VAttributes<DomGroup>(grpGroups, VAttributes.NameMode.ComboBox)
		{
			// Its text is returned by `toString`, which `createGroup`, `modifyGroup` and the
			// button checks use as the group's name.
			private Text txtLocalName;
			
			public void initControlsHere()
			{
				super.initControlsHere();
				Label lblLocalName = new Label(getAttrPanel(), SWT.NONE);
				txtLocalName = new Text(getAttrPanel(), SWT.BORDER);
				lblLocalName.setText(Resources.getString("VGroupAdmin.vwGroups.colName"));
				GuiUtil.displayAsMandatory(lblLocalName);
				FormData formData = new FormData();
				// The label and text sit 5 pixels below the name combo, aligned with the name
				// label and the combo respectively, and the text stretches to the right edge.
				formData.top = new FormAttachment(getNameControl(), 5);
				formData.left = new FormAttachment(getNameLabel(), 0, SWT.LEFT);
				lblLocalName.setLayoutData(formData);
				formData = new FormData();
				formData.top = new FormAttachment(getNameControl(), 5);
				formData.left = new FormAttachment(getNameControl(), 0, SWT.LEFT);
				formData.right = new FormAttachment(100, 0);
				txtLocalName.setLayoutData(formData);
				txtLocalName.addModifyListener(this);
				Combo combo = (Combo) getNameControl();
				// With the panel listening to the name combo, its own `widgetSelected` below can
				// copy a chosen group name into the local-name field.
				combo.addSelectionListener(this);
			}

			// Writes the name (passed through `Util.d`) into the local-name field and selects the
			// group-name combo entry with the given id.
			public void setAttributeText(String name, Integer type)
			{
				txtLocalName.setText(Util.d(name));
				vwrGroupNames.setSelectedObject(type);
			}
			
			public void selectionChanged(SelectionChangedEvent e)
			{
				// An empty selection clears the field and passes a null id to the combo.
				if(e.getSelection().isEmpty()) setAttributeText("", null);
				else
				{
					DomGroup group = (DomGroup) getVwrAttributes().getSelectedObject();
					setAttributeText(group.getName(), group.getNameId());
				}
				checkButtons();
			}

			public void checkButtons()
			{
				// Add and Modify also require `Util.c` of the local-name text to be non-null, on
				// top of the base panel's own enable checks; Delete uses only the base check.
				getBtnAdd().setEnabled(isAddEnabled() && Util.c(txtLocalName.getText()) != null);
				getBtnModify().setEnabled(isModEnabled() && Util.c(txtLocalName.getText()) != null);
				getBtnDelete().setEnabled(isDelEnabled());
			}

			public String toString()
			{
				return  txtLocalName.getText();
			}

			public void widgetSelected(SelectionEvent e)
			{
				if (e.getSource().equals(getNameControl()))
				{
					// Picking a group name overwrites the local-name field with that name, so the
					// user starts from the standard name and may edit it before saving.
					txtLocalName.setText(((DomGroupName) vwrGroupNames.getSelectedObject()).getName());
				}
			}
		};
		vwGroups.setTableHeaderText(Resources.getString("VGroupAdmin.vwGroups.colName"));
		vwGroups.setNameLabelText(Resources.getString("VGroupAdmin.vwGroups.lblName"));
		vwGroups.getVwrAttributes().packColumns();
		
		/** Layouts */
		if(getLayout() == null) setLayout(new FormLayout());
		FormData formData = null;
		formData = new FormData();
		formData.top = new FormAttachment(0,0);
		formData.left = new FormAttachment(0,0);
		// The congregation row spans the left half; the groups box fills the rest, with 5-pixel
		// margins below it.
		formData.right = new FormAttachment(50, 0);
		cmpCongregation.setLayoutData(formData);
		formData = new FormData();
		formData.top = new FormAttachment(cmpCongregation, 5);
		formData.left = new FormAttachment(0,5);
		formData.right = new FormAttachment(100,-5);
		formData.bottom = new FormAttachment(100,-5);
		grpGroups.setLayoutData(formData);
		
		/** Adding listeners and viewers */
		cmbCongregation.addSelectionListener(this);
		vwrCongregation = new DomComboViewer<DomCongregation>(cmbCongregation);
		// `vwrGroupNames` wraps the name combo that the anonymous panel built. It is assigned
		// here, after the panel exists, and the panel's own methods read it only through this
		// field.
		vwrGroupNames = new DomComboViewer<DomGroupName>((Combo) vwGroups.getNameControl());
		vwGroups.getBtnAdd().addSelectionListener(this);
		vwGroups.getBtnModify().addSelectionListener(this);
		vwGroups.getBtnDelete().addSelectionListener(this);
	}
	
	public void widgetDefaultSelected(SelectionEvent e)
	{
		widgetSelected(e);
	}

	/**
	 * Dispatches by event source. A congregation change reloads that congregation's groups and
	 * re-evaluates the panel buttons; the three buttons call the matching group method.
	 */
	public void widgetSelected(SelectionEvent e)
	{
		if(e.getSource().equals(cmbCongregation))
		{
			loadGroups(vwrCongregation.getSelectedObjectID());
			vwGroups.checkButtons();
		}
		else if(e.getSource().equals(vwGroups.getBtnAdd())) createGroup(vwrCongregation.getSelectedObjectID());
		else if(e.getSource().equals(vwGroups.getBtnModify())) modifyGroup((DomGroup) vwGroups.getSelectedObject(), vwGroups.toString(), vwrGroupNames.getSelectedObjectID());
		else if(e.getSource().equals(vwGroups.getBtnDelete())) deleteGroup((DomGroup) vwGroups.getSelectedObject());
	}

	/**
	 * Builds a new group from the local-name text, the selected group-name id and `congId`. It
	 * always returns 0, whether the insert succeeded or not.
	 */
	protected int createGroup(int congId)
	{
		final String newGroupName = vwGroups.toString();
		final DomGroup domGroup = new DomGroup();
		domGroup.setName(newGroupName);
		domGroup.setNameId(vwrGroupNames.getSelectedObjectID());
		domGroup.setCongregationId(congId);
		IRunnableWithProgress r = new IRunnableWithProgress()
		{
			public void run(IProgressMonitor p)
			{
				p.beginTask(Resources.getMsgString("CreatingObject"),-1);
				try
				{
					MGroupSwt.instance().create(domGroup);
					Session.connection().commit();
					// The list is re-read inside the runnable after the commit, so `refreshGroups`
					// below shows the new row.
					groups = MGroupSwt.listGroups(domGroup.getCongregationId());
					p.done();
				} catch (SQLException e)
				{
					p.done();
					// On failure the transaction is rolled back and `groups` keeps its previous
					// list.
					Session.rollback();
					SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("Create"));
				}
			}
		};
		Operation.run(getShell(),true,r);
		// Runs after `Operation.run` returns, whether the runnable succeeded or failed.
		refreshGroups();
		return 0;
	}

	private int modifyGroup(DomGroup domGroup, final String newName, final int newNameId)
	{
		// Returns -1 and touches nothing when the user declines the confirmation.
		if(!GuiUtil.confirmationDialog(getShell(), "Msg.ConfirmGroupMod", domGroup.getName()))
		{
			return -1;
		}
		final DomGroup group = (DomGroup) domGroup.clone();
		group.setName(newName);
		group.setNameId(newNameId);
		IRunnableWithProgress r = new IRunnableWithProgress()
		{
			public void run(IProgressMonitor p)
			{
				p.beginTask(Resources.getMsgString("Save.Saving"),-1);
				try
				{
					MGroupSwt.instance().modify(group);
					Session.connection().commit();
					groups = MGroupSwt.listGroups(group.getCongregationId());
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
		refreshGroups();
		return 0;
	}
	
	/**
	 * Asks for confirmation (-1 if declined), then deletes by id, commits and re-reads the groups
	 * of the deleted group's congregation. `ObjectNotFound` is rolled back and reported with a
	 * combined Delete and ObjectNotFound message.
	 */
	private int deleteGroup(DomGroup domGroup)
	{
		if(!GuiUtil.confirmationDialog(getShell(),"Msg.ConfirmGroupDel", domGroup.getName()))
		{
			return -1;
		}
		final DomGroup group = domGroup;
		group.setCongregationId(domGroup.getCongregationId());
		IRunnableWithProgress r = new IRunnableWithProgress()
		{
			public void run(IProgressMonitor p)
			{
				p.beginTask(Resources.getMsgString("DeletingObject"),-1);
				try
				{
					MGroupSwt.instance().delete(group.getId());
					Session.connection().commit();
					groups = MGroupSwt.listGroups(group.getCongregationId());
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
		refreshGroups();
		return 0;
	}
	
	protected void loadGroups(int congId)
	{
		// -1 stands for no selected congregation, and `groups` is emptied before the runnable runs
		// with that id.
		if(congId == -1) groups = new ArrayList<>();
		final int id = congId;
		IRunnableWithProgress r = new IRunnableWithProgress()
		{
			public void run(IProgressMonitor p)
			{
				p.beginTask(Resources.getString("Msg.LoadingGroups"),-1);
				try
				{
					groups = MGroupSwt.listGroups(id);
					p.done();
				}
				catch (SQLException e)
				{
					// No rollback here, since the runnable only reads; `groups` keeps whatever it
					// held before.
					p.done();
					SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("Load"));
				}
			}
		};
		Operation.run(getShell(),true,r);
		refreshGroups();
	}
	
	/**
	 * Must run before `refresh`, which hands these two lists to the combo viewers.
	 */
	public void load(IProgressMonitor p) throws SQLException
	{
		congregations = MCongregation.listMyCongregations(IDbUtil.Permission.Admin);
		groupNames = MGroupName.listGroupNames();
	}
	
	public void refresh()
	{
		vwrCongregation.setSource(congregations);
		vwrGroupNames.setSource(groupNames);
		// Preselects the session's congregation and loads its groups. `loadGroups` already calls
		// `refreshGroups`, so the next line pushes the same list a second time.
		vwrCongregation.setSelectedObject(Session.congregation().getId());
		loadGroups(Session.congregation().getId());
		refreshGroups();
	}

	public void refreshGroups()
	{
		vwGroups.setSource(groups);
		// The main view receives the same list and is refreshed, so group changes made here appear
		// there too.
		DlgMain.instance().getVMain().setGroups(groups);
		DlgMain.instance().getVMain().refresh();
	}
}
