/*
 * Edits which congregations may read, write or administer one person's data. load reads the
 * congregations with access and appends the ones without, refresh shows that list in a table whose
 * three access columns are check boxes, collect takes the rows the cell modifier marked as
 * changed, and save writes only those through MPersonSwt. collect must run before save, since save
 * reads the list that collect sets.
 */
package eelk.koguja.app.view;

import eelk.koguja.app.dao.dao.MPersonSwt;
import eelk.koguja.app.gui.TableEx;
import eelk.koguja.app.viewer.DomLabelProvider;
import eelk.koguja.app.viewer.DomTableViewer;
import eelk.koguja.lib.model.DomCongregationPerson;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.Util;

import java.sql.SQLException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Kogudused, kellel on juurdepääs isiku andmetele (lugemine, kirjutamine,
 * haldamine). Objekti id on isiku id. Esmalt on loetletud kogudused, kellel
 * juurdepääs on, seejärel ülejäänud.
 */
public class VPersonAccess extends VEdit {

	/**
	 * All rows shown, those with access first; modified holds the changed rows taken by collect.
	 */
	private List<DomCongregationPerson> congregations;
	private List<DomCongregationPerson> modified;

	private DomTableViewer<DomCongregationPerson> vwrCongregations;

	public VPersonAccess(Composite parent) {
		super(parent);
	}

	@Override
	public void load(IProgressMonitor monitor) throws SQLException, ObjectNotFound {
		// Two units of work, one for each of the two lists read.
		monitor.beginTask(Resources.getMsgString("Load.Loading"), 2);
		congregations = MPersonSwt.listCongregationPersons(getObjectID(), true);
		monitor.worked(1);
		// The rows without access are appended to the list returned for those with access, which
		// keeps that order in the table.
		congregations.addAll(MPersonSwt.listCongregationPersons(getObjectID(), false));
		monitor.worked(1);
	}

	@Override
	public void refresh() {
		// Clearing the marks first keeps edits made before a reload from being counted as changes
		// on the next collect.
		vwrCongregations.getCellModifier().clearModified();
		vwrCongregations.setSource(congregations);
	}

	@Override
	public boolean collect() {
		modified = vwrCongregations.getCellModifier().getModifiedObjects();
		return true;
	}

	@Override
	public boolean save(IProgressMonitor monitor) throws SQLException {
		// With nothing changed it returns at once, starting no monitor task and writing nothing.
		if (modified.isEmpty())
			return true;
		// One unit of work per changed row, so three edited congregations give a task of 3.
		monitor.beginTask(Resources.getMsgString("Save.Saving"), modified.size());
		MPersonSwt.setCongPersonAccess(modified, monitor);
		return true;
	}

	@Override
	protected void initControls() {
		setLayout(new GridLayout(1, false));

		TableEx tblAccess = new TableEx(this, SWT.SINGLE | SWT.FULL_SELECTION | SWT.HIDE_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		tblAccess.setHeaderVisible(true);
		tblAccess.setLinesVisible(true);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = 450;
		tblAccess.setLayoutData(gd);

		TableColumn colCongregation = new TableColumn(tblAccess.getTable(), SWT.LEFT);
		colCongregation.setText(Resources.getString("VPersonAccess.colCongregation"));
		TableColumn colRead = new TableColumn(tblAccess.getTable(), SWT.CENTER);
		colRead.setText(Resources.getString("VPersonAccess.colRead"));
		TableColumn colWrite = new TableColumn(tblAccess.getTable(), SWT.CENTER);
		colWrite.setText(Resources.getString("VPersonAccess.colWrite"));
		TableColumn colAdmin = new TableColumn(tblAccess.getTable(), SWT.CENTER);
		colAdmin.setText(Resources.getString("VPersonAccess.colAdmin"));
		tblAccess.setFixedSizeColumns(false, true, true, true);

		vwrCongregations = new DomTableViewer<DomCongregationPerson>(tblAccess.getTable(), new DomLabelProvider<DomCongregationPerson>() {
			@Override
			public String getColumnText(Object element, int columnIndex) {
				if (element == null)
					return "";
				DomCongregationPerson cp = (DomCongregationPerson) element;
				switch (columnIndex) {
				case 0:
					return Util.d(cp.getCongregationName());
				case 1:
					return Util.blnToStr(cp.isReadAccess());
				case 2:
					return Util.blnToStr(cp.isWriteAccess());
				case 3:
					return Util.blnToStr(cp.isAdminAccess());
				default:
					return "";
				}
			}
		});

		CellEditor[] cellEditors = new CellEditor[4];
		// No editor for the congregation name, so only the three access columns can be changed.
		cellEditors[0] = null;
		cellEditors[1] = new CheckboxCellEditor(tblAccess.getTable());
		cellEditors[2] = new CheckboxCellEditor(tblAccess.getTable());
		cellEditors[3] = new CheckboxCellEditor(tblAccess.getTable());
		TableViewer tableViewer = (TableViewer) vwrCongregations.getViewer();
		// JFace passes these names to the cell modifier to say which property a column edits;
		// their order must match the four columns.
		tableViewer.setColumnProperties(new String[] { DomCongregationPerson.P_CONGREGATION_NAME,
				DomCongregationPerson.P_READ_ACCESS, DomCongregationPerson.P_WRITE_ACCESS, DomCongregationPerson.P_ADMIN_ACCESS });
		tableViewer.setCellEditors(cellEditors);
	}
}
