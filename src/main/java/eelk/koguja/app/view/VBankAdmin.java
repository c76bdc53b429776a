/*
 * An SWT view that lists banks in a sortable four-column table and lets the user add, modify or
 * delete them through a form of four text fields and three buttons. initControls builds the
 * widgets and registers the view as listener for table selection, name-field edits and button
 * clicks. Selecting a row copies that bank into the fields. Each button validates the form through
 * collectTo, then runs the database change inside a blocking progress operation that commits,
 * stores a fresh list in attributes via load, and finally calls refresh to hand that list to the
 * viewer. Button enablement is recomputed from editEnabled and the can* helpers whenever the
 * selection or the name text changes.
 */
package eelk.koguja.app.view;

import eelk.koguja.app.gui.TableEx;
import eelk.koguja.app.util.util.DbUtil;
import eelk.koguja.app.util.util.GuiUtil;
import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.app.viewer.AbstractSorter;
import eelk.koguja.app.viewer.DomLabelProvider;
import eelk.koguja.app.viewer.DomTableViewer;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.dao.MBank;
import eelk.koguja.lib.model.DomBank;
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

public class VBankAdmin extends View implements ISelectionChangedListener,ModifyListener,SelectionListener {
    private static final Logger logger = LogManager.getLogger(VBankAdmin.class);
    /** The banks shown in the table.*/
    private List<DomBank> attributes;
    /** Bank table viewer */
    private DomTableViewer<DomBank> vwrAttributes;
    /**
     * Form fields mirroring the table columns; only txtName gets a modify listener, because canAdd
     * is the only enablement rule that reads field text.
     */
    private Text txtName;
    private Text txtIban;
    private Text txtSwift;
    private Text txtFullName;
    /** Button to add a new bank.*/
    private Button btnAdd;
    /** Button to modify an existing bank.*/
    private Button btnModify;
    /** Button to delete an existing bank.*/
    private Button btnDelete;
    /** Controls if the user is allowed to edit the banks.*/
    boolean editEnabled = true;
    /**
     * Default constructor
     * @param parent SWT parent composite
     */    
    public VBankAdmin(Composite parent) {
        super(parent);
    }

    public VBankAdmin(Composite parent, int style) {
        super(parent, style);
    }

    /**
     * Stacks three composites vertically: the table filling the remaining space, a two-column
     * label/field grid, and a row of three equal-width buttons.
     */
    @Override
    protected void initControls() {
        this.setLayout(new GridLayout(1, false));
        // The table composite
        Composite cmpTable = new Composite(this, SWT.NONE);
        cmpTable.setLayoutData(new GridData(GridData.FILL_BOTH));
        cmpTable.setLayout(new GridLayout(1, true));
        // The banks table
        TableEx tblAttributes = new TableEx(cmpTable, SWT.BORDER | SWT.FULL_SELECTION);
        tblAttributes.setHeaderVisible(true);
        tblAttributes.setLayoutData(new GridData(GridData.FILL_BOTH));
        tblAttributes.setLinesVisible(true);

        // Column creation order fixes the indexes 0 to 3 (name, Swift, IBAN, full name) that the
        // label provider and the sorter below switch on.
        TableColumn colName = new TableColumn(tblAttributes.getTable(), SWT.CENTER);
        colName.setText(Resources.getString("VBankAdmin.colName")); //$NON-NLS-1$

        TableColumn colSwift = new TableColumn(tblAttributes.getTable(), SWT.CENTER);
        colSwift.setText(Resources.getString("VBankAdmin.colSwift")); //$NON-NLS-1$

        TableColumn colIban = new TableColumn(tblAttributes.getTable(), SWT.CENTER);
        colIban.setText(Resources.getString("VBankAdmin.colIban")); //$NON-NLS-1$

        TableColumn colFullName = new TableColumn(tblAttributes.getTable(), SWT.CENTER);
        colFullName.setText(Resources.getString("VBankAdmin.colFullName")); //$NON-NLS-1$

        // One value per column; the four arguments here and in the next call must match the four
        // columns created above.
        tblAttributes.setColMaxWidths(50,50,50,50);
        tblAttributes.setFixedSizeColumns(false, false, false, false);
        
        // Maps a column index to the matching DomBank getter; any index above 3 throws
        // IllegalArgumentException, so a new column needs a branch here and in the sorter.
        vwrAttributes = new DomTableViewer<DomBank>(tblAttributes.getTable(), new DomLabelProvider<DomBank>() {
            @Override
            public String getColumnText(Object element, int columnIndex) {
                if (element == null) {
                    throw new NullPointerException("element"); //$NON-NLS-1$
                }
                DomBank attribute = (DomBank)element;
                if (columnIndex == 0)
                    return attribute.getName();
                else if (columnIndex == 1)
                    return attribute.getSwift();
                else if (columnIndex == 2)
                    return attribute.getIban();
                else if (columnIndex == 3)
                    return attribute.getFullName();
                else
                    throw new IllegalArgumentException("columnindex"); //$NON-NLS-1$
            }
        }, new AbstractSorter() {
            // Returns the same getter values the label provider shows, so clicking a column sorts
            // by the displayed text of that column.
            @Override
            public Comparable<String> getSortValue(Object element, int column) {
                if (element == null) {
                    throw new NullPointerException("element"); //$NON-NLS-1$
                }
                DomBank attribute = (DomBank) element;
                if (column == 0)
                    return attribute.getName();
                else if (column == 1)
                    return attribute.getSwift();
                else if (column == 2)
                    return attribute.getIban();
                else if (column == 3)
                    return attribute.getFullName();
                else
                    throw new IllegalArgumentException("column"); //$NON-NLS-1$
            }
        });
        // Makes selectionChanged run on every row change, which fills or clears the form and
        // re-evaluates the buttons.
        vwrAttributes.getViewer().addSelectionChangedListener(this);

        // The editing area with all the bank fields
        Composite cmpEditing = new Composite(this, SWT.NONE);
        cmpEditing.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        cmpEditing.setLayout(new GridLayout(2, false));

        Label lblName = new Label(cmpEditing, SWT.NONE);
        lblName.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
        lblName.setText(Resources.getString("VBankAdmin.lblName")); //$NON-NLS-1$
        // All four labels are marked mandatory, but collectTo rejects only a blank name; blank
        // Swift, IBAN or full name fields are simply not written to the bank.
        GuiUtil.displayAsMandatory(lblName);
        txtName = new Text(cmpEditing, SWT.BORDER);
        txtName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        txtName.addModifyListener(this);

        Label lblSwift = new Label(cmpEditing, SWT.NONE);
        lblSwift.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
        lblSwift.setText(Resources.getString("VBankAdmin.lblSwift")); //$NON-NLS-1$
        GuiUtil.displayAsMandatory(lblSwift);
        txtSwift = new Text(cmpEditing, SWT.BORDER);
        txtSwift.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Label lblIban = new Label(cmpEditing, SWT.NONE);
        lblIban.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
        lblIban.setText(Resources.getString("VBankAdmin.lblIban")); //$NON-NLS-1$
        GuiUtil.displayAsMandatory(lblIban);
        txtIban = new Text(cmpEditing, SWT.BORDER);
        txtIban.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Label lblFullName = new Label(cmpEditing, SWT.NONE);
        lblFullName.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
        lblFullName.setText(Resources.getString("VBankAdmin.lblFullName")); //$NON-NLS-1$
        GuiUtil.displayAsMandatory(lblFullName);
        txtFullName = new Text(cmpEditing, SWT.BORDER);
        txtFullName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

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

        // Computed once here so the buttons match the starting state before any selection or
        // modify event has fired.
        editEnabled = canEdit();
        updateButtons();
    }

    /**
     * Copies the contents of the editing fields into the given bank.
     * 
     * @param attribute the bank to fill
     * @return true if the fields were valid
     */
    private boolean collectTo(DomBank attribute) {
        // Each optional field is written only when non-blank, and a null read-back from the getter
        // is treated as invalid: a dialog is shown, focus moves to that field and false is
        // returned. A blank field skips its setter, so a bank being modified keeps its old value,
        // e.g. clearing the IBAN field to "   " leaves the stored IBAN unchanged. Fields are
        // checked full name, Swift, IBAN, then name, so the first failure in that order gets
        // focus.
        if (!txtFullName.getText().trim().equals("")) {
            attribute.setFullName(txtFullName.getText());
            if (attribute.getFullName() == null) {
                GuiUtil.informationDialog(getShell(), "Err.VBankAdmin.FullName");
                txtFullName.setFocus();
                return false;
            }
        }
        if (!txtSwift.getText().trim().equals("")) {
            attribute.setSwift(txtSwift.getText());
            if (attribute.getSwift() == null) {
                GuiUtil.informationDialog(getShell(), "Err.VBankAdmin.Swift");
                txtSwift.setFocus();
                return false;
            }
        }
        if (!txtIban.getText().trim().equals("")) {
            attribute.setIban(txtIban.getText());
            if (attribute.getIban() == null) {
                GuiUtil.informationDialog(getShell(), "Err.VBankAdmin.Iban");
                txtIban.setFocus();
                return false;
            }
        }
        // The name is written unconditionally and checked afterwards, so on false the bank may
        // already hold some updated fields; callers then drop it without saving.
        attribute.setName(txtName.getText());
        if (attribute.getName().trim().equals("")) {
            GuiUtil.informationDialog(getShell(), "Err.VPersonAttributes.Name");
            txtName.setFocus();
            return false;
        }
        return true;
    }
    /**
     * Returns -1 when validation fails and 0 otherwise, including when the database step fails,
     * since that failure is handled inside the runnable; widgetSelected ignores the value.
     */
    private int createBank() {
        final DomBank attribute = new DomBank();
        if (!collectTo(attribute))
            return -1;
        
        // start a blocking progress long operation 
        IRunnableWithProgress r = new IRunnableWithProgress() {
            @Override
            public void run(IProgressMonitor p) {
                p.beginTask(Resources.getMsgString("CreatingObject"), -1); //$NON-NLS-1$
                try {
                    // insert into database
                    MBank.instance().create(attribute);
                    // commit and reload the bank list
                    Session.connection().commit();
                    // Reloading after the commit makes attributes include the new row; refresh
                    // below then shows it.
                    load(p);
                    MBank.instance().populateCashedSearchAttributes();
                    p.done();
                } catch (SQLException e) {
                    logger.error(e);
                    p.done();
                    Session.rollback();
                    SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("Create")); //$NON-NLS-1$
                }
            }
        };

        // refresh runs after Operation.run returns because the runnable only replaces the
        // attributes field and does not touch the viewer.
        Operation.run(getShell(), true, r);
        refresh();
        return 0;
    }
    /**
     * Reached only through btnModify, which canModify keeps disabled without a selection, so
     * domBank is the selected bank. collectTo writes into the clone, and domBank's name is then
     * compared with the clone's to spot a rename.
     */
    private int modifyBank(DomBank domBank) {
        final DomBank attribute = domBank.clone();
        if (!collectTo(attribute))
            return -1;
        // confirm the name change, if any
        if (!attribute.getName().equals(domBank.getName()))
            if (!GuiUtil.confirmationDialog(getShell(), "Msg.ConfirmBankMod", domBank.getName(),txtName.getText()))
                return -1;

        IRunnableWithProgress r = new IRunnableWithProgress() {
            @Override
            public void run(IProgressMonitor p) {
                p.beginTask(Resources.getGenString("Save.Saving"), -1); //$NON-NLS-1$
                try {
                    // update database
                    MBank.instance().modify(attribute);
                    // commit and reload the bank list
                    Session.connection().commit();
                    // Same commit, reload and rollback sequence as createBank, with modify in
                    // place of create.
                    load(p);
                    MBank.instance().populateCashedSearchAttributes();
                    p.done();
                } catch (SQLException e) {
                    logger.error(e);
                    p.done();
                    Session.rollback();
                    SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("Load")); //$NON-NLS-1$
                }
            }
        };

        Operation.run(getShell(), true, r);
        refresh();
        return 0;
    }
    /**
     * Asks for confirmation with the bank's name before anything runs; declining returns -1 with
     * no database call.
     */
    private int deleteBank(DomBank domBank) {
        if (!GuiUtil.confirmationDialog(getShell(), "Msg.ConfirmBankDel", domBank.getName()))
            return -1;
        final DomBank attribute = domBank;
        IRunnableWithProgress r = new IRunnableWithProgress() {
            @Override
            public void run(IProgressMonitor p) {
                p.beginTask(Resources.getMsgString("DeletingObject"), -1); //$NON-NLS-1$
                // Deletion goes by id only, so none of the other fields of the selected bank are
                // used.
                try {
                    MBank.instance().delete(attribute.getId());
                    Session.connection().commit();
                    load(p);
                    MBank.instance().populateCashedSearchAttributes();
                    p.done();
                } catch (SQLException e) {
                    p.done();
                    Session.rollback();
                    SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("Load")); //$NON-NLS-1$
                } catch (ObjectNotFound e) {
                    logger.error(e);
                    p.done();
                    Session.rollback();
                    SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("Delete") + "." //$NON-NLS-1$ //$NON-NLS-2$
                            + Resources.getErrString("ObjectNotFound")); //$NON-NLS-1$
                }
            }
        };

        Operation.run(getShell(), true, r);
        refresh();
        return 0;
    }
    /**
     * Replaces attributes with a new list from MBank.listBanks without using the monitor; it
     * touches no widgets, so the runnables can call it and leave the viewer update to refresh.
     */
    public void load(IProgressMonitor p) throws SQLException {
        attributes = MBank.listBanks();
    }
    public void refresh() {
        vwrAttributes.setSource(attributes);
    }  
    /**
     * With editing disabled all three buttons are off; otherwise Add needs Util.c of the name text
     * to be non-null, Delete needs a selected row, and Modify needs both.
     */
    public void updateButtons() {
        if (!editEnabled) {
            btnAdd.setEnabled(false);
            btnModify.setEnabled(false);
            btnDelete.setEnabled(false);
        } else {
            btnAdd.setEnabled(canAdd());
            btnModify.setEnabled(canModify());
            btnDelete.setEnabled(canDelete());
        }
    }  
    /**
     * editEnabled is recomputed before updateButtons because canEdit depends on whether a row is
     * selected. The setText calls below also fire modifyText on txtName, so the buttons are
     * evaluated once more against the newly filled name.
     */
    @Override
    public void selectionChanged(SelectionChangedEvent event) {
        editEnabled = canEdit();
        updateButtons();
        if (event.getSelection().isEmpty()) {
            txtSwift.setText(""); //$NON-NLS-1$
            txtIban.setText(""); //$NON-NLS-1$
            txtFullName.setText(""); //$NON-NLS-1$
            txtName.setText(""); //$NON-NLS-1$
        } else {
            DomBank sel = vwrAttributes.getSelectedObject();
            txtSwift.setText(Util.d(sel.getSwift()));
            txtIban.setText(Util.d(sel.getIban()));
            txtFullName.setText(Util.d(sel.getFullName()));
            txtName.setText(Util.d(sel.getName()));
        }
    }  
    /**
     * Registered only on txtName, so typing a name can enable Add and Modify without a selection
     * change.
     */
    @Override
    public void modifyText(ModifyEvent event) {
        updateButtons();
    }
    /**
     * Default selection is handled exactly like a normal click.
     */
    @Override
    public void widgetDefaultSelected(SelectionEvent e) {
        widgetSelected(e);
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // Dispatches on the event source; the int results of the three actions are discarded.
        if (e.getSource().equals(btnAdd))
            createBank();
        else if (e.getSource().equals(btnModify))
            modifyBank(vwrAttributes.getSelectedObject());
        else if (e.getSource().equals(btnDelete))
            deleteBank(vwrAttributes.getSelectedObject());
    }  
    /* HELPER METHODS */
    private boolean canAdd() {
        return Util.c(txtName.getText()) != null;
    }

    private boolean canModify() {
        return canAdd() && canDelete();
    }

    private boolean canDelete() {
        return !vwrAttributes.getViewer().getSelection().isEmpty();
    }
     
    /**
     * Checks whether the user is allowed to edit the banks.
     * When a bank is selected, only a superuser may edit.
     * @return true if editing is allowed.
     */
    private boolean canEdit() {
        // The superuser check happens only when a row is selected; with no selection this returns
        // true without asking DbUtil, so Add stays available to any user.
        if (canDelete()) {
            DomBank dm = vwrAttributes.getSelectedObject();
            if (!DbUtil.isSuperuser(getShell(), false)) {
                return false;
            }
        }
        return true;
    }
    
}
