/*
 * Shows a person's group memberships in an editable three-column table and writes back only the
 * rows the user changed. The columns are a membership check, the group name, and a role picked
 * from a combo. load fetches the memberships of the person given to setObjectID within the
 * session's congregation, plus all roles. refresh then hands both lists to the role editor and the
 * table viewer, so setObjectID must come before load, and load before refresh. Saving is two
 * steps: collect snapshots the changed rows from the cell modifier, and save passes that snapshot
 * to the membership writer.
 */
package eelk.koguja.app.view;

import eelk.koguja.app.dao.dao.MGroupSwt;
import eelk.koguja.app.gui.TableEx;
import eelk.koguja.app.seq.SeqAddGroup;
import eelk.koguja.app.seq.Sequence;
import eelk.koguja.app.util.util.ImageFactory;
import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.app.viewer.DomComboCellEditor;
import eelk.koguja.app.viewer.DomLabelProvider;
import eelk.koguja.app.viewer.DomTableViewer;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.dao.MRole;
import eelk.koguja.lib.model.DomGroupMember;
import eelk.koguja.lib.model.DomRole;
import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.Util;

import java.sql.SQLException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableColumn;

public class VPersonGroup extends View implements ILoad, ISave, SelectionListener {
	
	/**
	 * Used only to report load failures raised inside loadGroups.
	 */
	private static final Logger logger = LogManager.getLogger(VPersonGroup.class);
	
	public VPersonGroup(Composite parent) {
		super(parent);
	
	}
	
	public VPersonGroup(Composite parent, int style) {
		super(parent, style);		
	}
	
	private Button btnAddGroup;	
	private DomTableViewer<DomGroupMember> vwrGroups;
	private DomComboCellEditor<DomRole> roleEditor;	
	
	private Integer personId;	
	/**
	 * Rows from the last load; replaced wholesale on every load, not merged.
	 */
	private List<DomGroupMember> mbs;
	/**
	 * Stays null until collect runs, which save treats the same as no edits.
	 */
	private List<DomGroupMember> modifiedMbs;
	/**
	 * Feeds both the role combo editor and the role name shown in the third column.
	 */
	private List<DomRole> roles;
	
	@Override
	protected  void initControls(){
		GridLayout layout = new GridLayout(1, false);		
		setLayout(layout);
		btnAddGroup = new Button(this, SWT.NONE);
		btnAddGroup.setText(Resources.getString("VPersonGroup.btnAddGroup"));
		btnAddGroup.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		//table
		int style = SWT.FULL_SELECTION|SWT.SINGLE|SWT.H_SCROLL|SWT.V_SCROLL
			|SWT.BORDER;
		TableEx tblGroups = new TableEx(this,style);
		tblGroups.setLayoutData(new GridData(GridData.FILL_BOTH));
		tblGroups.setHeaderVisible(true);
		tblGroups.setLinesVisible(true);
		tblGroups.setLayoutData(new GridData(GridData.FILL_BOTH));
		//columns
		TableColumn col1 = new TableColumn(tblGroups.getTable(), SWT.CENTER);
		col1.setText(Resources.getString("VPersonGroup.colName1"));
		col1.pack();
		TableColumn col2 = new TableColumn(tblGroups.getTable(), SWT.CENTER);
		col2.setText(Resources.getString("VPersonGroup.colName2"));
		col2.pack();
		TableColumn col3 = new TableColumn(tblGroups.getTable(), SWT.CENTER);
		col3.setText(Resources.getString("VPersonGroup.colName3"));
		col3.pack();
		tblGroups.setFixedSizeColumns(true, false, false);
		//table label provider
		DomLabelProvider<DomGroupMember> labelProvider = new DomLabelProvider<DomGroupMember>() {		
		@Override
		public String getColumnText(Object element, int columnIndex) {
			if (element == null) return "";
			DomGroupMember m = (DomGroupMember)element;
			switch (columnIndex) {
			// Membership is shown as a check image from getColumnImage, so the first column has no
			// text.
			case 0: return "";		
			case 1: return Util.d(m.getGroupName());
			// The role name is resolved through the combo editor's viewer, so the roles must be
			// set on the editor before the rows are drawn.
			case 2: return roleEditor.getViewer().getTextOf(m.getRoleId());
			default: return "";
			}
		}
		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			if (element == null) return null;
			DomGroupMember m = (DomGroupMember)element;
			switch (columnIndex) {
			case 0:	return m.isMember() ? 
					ImageFactory.getImage(ImageFactory.ImageCollection.CHECK)
					: null;
			case 1: 
			case 2: return null; 			
			default: return null;
			}
		}};
		//initialize table viewer
		vwrGroups = new DomTableViewer<DomGroupMember>(
				tblGroups.getTable(),
				labelProvider);	
		//cell editors
		String[] colNames = new String[]{"is_member","group_id","role_id"};		
		roleEditor = new DomComboCellEditor<DomRole>(
				tblGroups.getTable());		
		CellEditor[] cellEditors = 
			new CellEditor[3];
		cellEditors[0] = new CheckboxCellEditor(tblGroups.getTable()); 
		// With no editor, the group name column cannot be edited.
		cellEditors[1] = null; 
		cellEditors[2] = roleEditor;
		TableViewer v = (TableViewer)vwrGroups.getViewer();
		// Property names pair with the cell editors by index: is_member with the checkbox,
		// group_id with nothing, role_id with the role combo.
		v.setColumnProperties(colNames);
		v.setCellEditors(cellEditors);
		//event listeners
		btnAddGroup.addSelectionListener(this);
	}
	
	@Override
	public void refresh(){
		// Roles go in before the rows so that the third column can resolve role names when the
		// rows render.
		roleEditor.setSource(roles);		
		vwrGroups.setSource(mbs);
	}	

	@Override
	public void load(IProgressMonitor p) throws SQLException {
		// Two work units, one for each query below.
		p.beginTask(Resources.getMsgString("Load.Loading"), 2);
		p.subTask(Resources.getMsgString("LoadingGroupMembership"));		
		// If setObjectID was never called, the person id passed here is null.
		mbs = MGroupSwt.listMembership(getObjectID(), Session.congregation().getId());
		p.worked(1);
		p.subTask(Resources.getMsgString("LoadingRoles"));
		roles = MRole.listRoles();		
		p.worked(1);
	}
	
	@Override
	public Integer getObjectID(){
		return personId;
	}
	
	@Override
	public void setObjectID(Integer personId){
		this.personId = personId;
	}	

	@Override
	public ISave.SaveMode getMode() {
		return ISave.SaveMode.SaveUpdate;
	}

	@Override
	public boolean collect() {			
		// Always returns true, so collecting never blocks the save that follows it.
		modifiedMbs = vwrGroups.getCellModifier().getModifiedObjects();	
		return true;
	}
	
	public List<DomGroupMember> getModifiedMbs(){
		return modifiedMbs;
	}

	@Override
	public boolean save(IProgressMonitor p)	throws SQLException {
		// Nothing to write when collect has not run or no cell was edited; this returns success
		// without starting the monitor.
		if (modifiedMbs == null || modifiedMbs.isEmpty())
			return true;
		// One work unit per changed row; the monitor is passed on so the writer can report
		// progress on each one.
		p.beginTask(Resources.getMsgString("SavingGroupMembership"), modifiedMbs.size());				
		MGroupSwt.setMemberShip(modifiedMbs, p);
		return true;
	}

	private void loadGroups(){				
		IRunnableWithProgress r = new IRunnableWithProgress(){			
			public void run(IProgressMonitor p) {					
				try {
					load(p);
					// The monitor is closed on both the success and the failure path.
					p.done();
				}
				catch (SQLException e) { 
					p.done();
					// The error is reported here and not rethrown, so loadGroups carries on to
					// refresh.
					SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("Load"));					
				}				
			}
		};
		Operation.run(getShell(),true, r);
		// Runs even after a failed load, showing whatever lists remain. For example, if the
		// membership query succeeded but the role query failed, the new rows are shown with the
		// old roles.
		refresh();
	}	
	
	public void widgetDefaultSelected(SelectionEvent e) {
		// Pressing Enter on the button behaves exactly like a click.
		widgetSelected(e);		
	}

	public void widgetSelected(SelectionEvent e) {
		if (btnAddGroup.equals(e.getSource())) {
			SeqAddGroup seq = new SeqAddGroup(getShell());
			Sequence.SeqResult executionResult = Sequence.execSequence(seq);	
			// Only a completed sequence triggers a reload; any other result leaves the table as it
			// was.
			if (executionResult==Sequence.SeqResult.SeqCompleted) loadGroups();
	  	}
	}
}
