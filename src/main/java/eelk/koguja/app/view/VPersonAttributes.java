/*
 * Shows attribute records as rank and name rows in a sortable table, with two edit fields and Add,
 * Modify and Delete buttons below it. Selecting a row copies its values into the fields, and each
 * selection or name edit re-checks which buttons are enabled. Each button handler checks the
 * fields, then hands a runnable to Operation.run that writes through MAttribute, commits, reloads
 * the list with load and repopulates the cached search attributes. On a database error it rolls
 * back and reports instead. After that the handler calls refresh, which pushes the shared
 * attributes list into the viewer.
 */
package eelk.koguja.app.view;

import eelk.koguja.app.gui.TableEx;
import eelk.koguja.app.util.util.GuiUtil;
import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.app.viewer.AbstractSorter;
import eelk.koguja.app.viewer.DomLabelProvider;
import eelk.koguja.app.viewer.DomTableViewer;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.dao.MAttribute;
import eelk.koguja.lib.model.DomAttribute;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.Util;

import java.sql.SQLException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

/**
 * One instance listens for three things: selection changes in the table viewer, text edits in the
 * name field and clicks on all three buttons.
 */
public class VPersonAttributes extends View implements ISelectionChangedListener, ModifyListener, SelectionListener {
	private final static Logger logger = LogManager.getLogger(VPersonAttributes.class);
	/**
	 * Null until load first runs; each load replaces it with a new list, and refresh hands that
	 * list to the viewer.
	 */
	private List<DomAttribute> attributes;
	private DomTableViewer<DomAttribute> vwrAttributes;
	private Text txtRank;
	private Text txtName;
	private Button btnAdd;
	private Button btnModify;
	private Button btnDelete;

	public VPersonAttributes(Composite parent) {
		super(parent);
	}
	public VPersonAttributes(Composite parent, int style) {
		super(parent, style);
	}
	@Override
	protected void initControls() {
		// Three composites are stacked in one column: the table fills the remaining space, while
		// the edit fields and buttons only stretch horizontally.
		setLayout(new GridLayout(1, false));
		Composite cmpTable = new Composite(this, SWT.NONE);
		cmpTable.setLayoutData(new GridData(GridData.FILL_BOTH));
		cmpTable.setLayout(new GridLayout(1, true));
		TableEx tblAttributes = new TableEx(cmpTable, SWT.BORDER | SWT.FULL_SELECTION);
		tblAttributes.setHeaderVisible(true);
		tblAttributes.setLayoutData(new GridData(GridData.FILL_BOTH));
		tblAttributes.setLinesVisible(true);
		TableColumn colRank = new TableColumn(tblAttributes.getTable(), SWT.CENTER);
		colRank.setText(Resources.getString("VPersonAttributes.colRank")); //$NON-NLS-1$
		TableColumn colName = new TableColumn(tblAttributes.getTable(), SWT.CENTER);
		colName.setText(Resources.getString("VPersonAttributes.colName")); //$NON-NLS-1$
		tblAttributes.setColMaxWidths(50, 50);
		tblAttributes.setFixedSizeColumns(true, false);
		vwrAttributes = new DomTableViewer<DomAttribute>(tblAttributes.getTable(), 
				new DomLabelProvider<DomAttribute>() { @Override
				public String getColumnText(Object element, int columnIndex) {
					// Column 0 shows the rank formatted by Util.dInt and column 1 shows the name;
					// any other index throws, so this must stay in step with the two TableColumns
					// created above.
					if (element == null) { throw new NullPointerException("element"); } //$NON-NLS-1$
					DomAttribute attribute = (DomAttribute) element;
					if (columnIndex == 0) { return Util.dInt(attribute.getRank()); }
					else if (columnIndex == 1) { return attribute.getName(); }
					else { throw new IllegalArgumentException("columnindex"); } //$NON-NLS-1$
				}}, 
				new AbstractSorter() { @Override public Comparable getSortValue(Object element, int column) {
					if (element == null) { throw new NullPointerException("element"); } //$NON-NLS-1$
					DomAttribute attribute = (DomAttribute) element;
					// Returns the raw rank rather than the displayed text so the rank column sorts
					// by its value instead of as a string.
					if (column == 0) { return attribute.getRank(); }
					else if (column == 1) { return attribute.getName(); }
					else { throw new IllegalArgumentException("column"); } //$NON-NLS-1$
				}}
				);
		vwrAttributes.getViewer().addSelectionChangedListener(this);
		Composite cmpEditing = new Composite(this, SWT.NONE);
		cmpEditing.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cmpEditing.setLayout(new GridLayout(2, false));
		Label lblRank = new Label(cmpEditing, SWT.NONE);
		lblRank.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		lblRank.setText(Resources.getString("VPersonAttributes.lblRank")); //$NON-NLS-1$
		GuiUtil.displayAsMandatory(lblRank);
		txtRank = new Text(cmpEditing, SWT.BORDER);
		txtRank.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Label lblName = new Label(cmpEditing, SWT.NONE);
		lblName.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		lblName.setText(Resources.getString("VPersonAttributes.lblName")); //$NON-NLS-1$
		GuiUtil.displayAsMandatory(lblName);
		txtName = new Text(cmpEditing, SWT.BORDER);
		txtName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Only the name field is watched, because the name alone decides whether Add can be
		// enabled; rank edits do not affect button state.
		txtName.addModifyListener(this);
		Composite cmpButtons = new Composite(this, SWT.NONE);
		cmpButtons.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cmpButtons.setLayout(new GridLayout(3, true));
		btnAdd = new Button(cmpButtons, SWT.NONE);
		btnAdd.setText(Resources.getGenString("Add")); //$NON-NLS-1$
		btnAdd.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		btnAdd.addSelectionListener(this);
		btnModify = new Button(cmpButtons, SWT.NONE);
		btnModify.setText(Resources.getGenString("Modify")); //$NON-NLS-1$
		btnModify.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		btnModify.addSelectionListener(this);
		btnDelete = new Button(cmpButtons, SWT.NONE);
		btnDelete.setText(Resources.getGenString("Delete")); //$NON-NLS-1$
		btnDelete.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		btnDelete.addSelectionListener(this);
		// Sets the buttons for the starting state, with no selection and an empty name, before any
		// listener has fired.
		updateButtons();
	}
	/**
	 * Copies the field values into the given attribute and returns false after showing a message
	 * if either is invalid, possibly leaving the attribute partly filled. For example, a blank
	 * rank becomes 1, while a rank for which Util.i yields null stops here.
	 */
	private boolean collectTo(final DomAttribute attribute) {
		// An empty rank defaults to 1
		if (!txtRank.getText().trim().equals("")) { //$NON-NLS-1$
			attribute.setRank(Util.i(txtRank.getText()));
			if (attribute.getRank() == null) {
				GuiUtil.informationDialog(getShell(), "Err.VPersonAttributes.Rank"); //$NON-NLS-1$
				txtRank.setFocus();
				return false;
			}
		} else { attribute.setRank(1); }
		attribute.setName(txtName.getText());
		if (attribute.getName().trim().equals("")) { //$NON-NLS-1$
			GuiUtil.informationDialog(getShell(), "Err.VPersonAttributes.Name"); //$NON-NLS-1$
			txtRank.setFocus();
			return false;
		}
		return true;
	}
	/**
	 * Returns -1 only when the fields are invalid and 0 otherwise. A failed database write still
	 * returns 0, since the runnable handles its own errors; widgetSelected ignores the result
	 * anyway.
	 */
	private int createAttribute() {
		final DomAttribute attribute = new DomAttribute();
		if (!collectTo(attribute)) return -1;
		IRunnableWithProgress r = new IRunnableWithProgress() { @Override
		public void run(IProgressMonitor p) {
			p.beginTask(Resources.getMsgString("CreatingObject"), IProgressMonitor.UNKNOWN); //$NON-NLS-1$
			try {
				MAttribute.instance().create(attribute);
				// Commits before load so the reloaded list already contains the new row.
				Session.connection().commit();
				load(p);
				MAttribute.instance().populateCashedSearchAttributes();
				p.done();
			} catch (SQLException e) {
				logger.error(e);
				p.done();
				// Rolls back the session connection; load was skipped, so attributes keeps its
				// earlier contents and refresh shows the old list.
				Session.rollback();
				SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("Create")); //$NON-NLS-1$
			}
		}}; Operation.run(getShell(), true, r);
		refresh();
		return 0;
	}
	private int modifyAttribute(final DomAttribute domAttribute) {
		// Edits go into the copy from clone, so a failed check or a declined confirmation does not
		// change the row object the viewer still holds.
		final DomAttribute attribute = domAttribute.clone();
		if (!collectTo(attribute)) return -1;
		// Asks for confirmation only when the name changes; a change to the rank alone is saved
		// without a prompt.
		if (!attribute.getName().equals(domAttribute.getName())) {
			if (!GuiUtil.confirmationDialog(getShell(), "Msg.ConfirmAttributeMod", domAttribute.getName(), txtName.getText())) return -1; //$NON-NLS-1$
		}
		IRunnableWithProgress r = new IRunnableWithProgress() { @Override
		public void run(IProgressMonitor p) {
			p.beginTask(Resources.getGenString("Save.Saving"), IProgressMonitor.UNKNOWN); //$NON-NLS-1$
			try {
				MAttribute.instance().modify(attribute);
				Session.connection().commit();
				load(p);
				MAttribute.instance().populateCashedSearchAttributes();
				p.done();
			} catch (SQLException e) {
				logger.error(e);
				p.done();
				Session.rollback();
				SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("Load")); //$NON-NLS-1$
			}
		}}; Operation.run(getShell(), true, r);
		refresh();
		return 0;
	}
	private int deleteAttribute(final DomAttribute domAttribute) {
		// Declining the prompt returns -1 before any database work; otherwise the row is deleted
		// by the selected object's id.
		if (!GuiUtil.confirmationDialog(getShell(), "Msg.ConfirmAttributeDel", domAttribute.getName())) return -1; //$NON-NLS-1$
		final DomAttribute attribute = domAttribute;
		IRunnableWithProgress r = new IRunnableWithProgress() { @Override
		public void run(IProgressMonitor p) {
			p.beginTask(Resources.getMsgString("DeletingObject"), IProgressMonitor.UNKNOWN); //$NON-NLS-1$
			try {
				MAttribute.instance().delete(attribute.getId());
				Session.connection().commit();
				load(p);
				MAttribute.instance().populateCashedSearchAttributes();
				p.done();
			} catch (SQLException e) {
				p.done();
				Session.rollback();
				SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("Load")); //$NON-NLS-1$
			} catch (ObjectNotFound e) {
				logger.error(e);
				p.done();
				Session.rollback();
				SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("Delete") + "." + Resources.getErrString("ObjectNotFound")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}}; Operation.run(getShell(), true, r);
		refresh();
		return 0;
	}
	/**
	 * The progress monitor is not used; the whole list is replaced by what
	 * MAttribute.listAttributes returns.
	 */
	public void load(IProgressMonitor p) throws SQLException {
		attributes = MAttribute.listAttributes();
	}
	public void refresh() {
		// Must run after load has filled attributes, otherwise the viewer is handed null.
		vwrAttributes.setSource(attributes);		
	}
	/**
	 * Called from initControls, selectionChanged and modifyText so the buttons always reflect the
	 * current name text and selection.
	 */
	public void updateButtons() {
		btnAdd.setEnabled(canAdd());
		btnModify.setEnabled(canModify());
		btnDelete.setEnabled(canDelete());
	}
	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		updateButtons();
		// An empty selection clears both fields; setting the name text also fires modifyText,
		// which runs updateButtons again.
		if (event.getSelection().isEmpty()) {
			txtRank.setText(""); //$NON-NLS-1$
			txtName.setText(""); //$NON-NLS-1$
		}
		else {
			txtRank.setText(Util.dInt(vwrAttributes.getSelectedObject().getRank()));
			txtName.setText(vwrAttributes.getSelectedObject().getName());
		}
	}
	@Override
	public void modifyText(ModifyEvent event) {
		updateButtons();
	}
	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		widgetSelected(e);
	}
	@Override
	public void widgetSelected(SelectionEvent e) {
		// Chooses the action by comparing the event source with each button; Modify and Delete act
		// on the viewer's selected object, and those buttons are enabled only while something is
		// selected.
		if (e.getSource().equals(btnAdd)) {
			createAttribute();
		} else if (e.getSource().equals(btnModify)) {
			modifyAttribute(vwrAttributes.getSelectedObject());
		} else if (e.getSource().equals(btnDelete)) {
			deleteAttribute(vwrAttributes.getSelectedObject());
		}
	}
	private boolean canAdd() {
		// Add is enabled whenever Util.c returns non-null for the name text; the rank is not
		// checked until collectTo.
		return (Util.c(txtName.getText()) != null);
	}
	private boolean canModify() {
		// Modify needs both a usable name and a selected row.
		return	canAdd() && canDelete();
	}
	private boolean canDelete() {
		// Reads the selection straight from the JFace viewer, so it matches the row that the
		// Delete and Modify handlers will fetch.
		return !vwrAttributes.getViewer().getSelection().isEmpty();
	}
}
