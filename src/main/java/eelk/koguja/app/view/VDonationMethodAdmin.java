/*
 * Shows a per-congregation table of donation methods with edit fields and Add, Modify and Delete
 * buttons. load fetches the congregations the user administers and all banks; refresh puts them
 * into the two combos, selects the session's congregation and loads its methods. Choosing a
 * congregation reloads the methods list. Choosing a table row copies that row into the edit
 * fields. Each button runs a database worker that commits, re-reads the list into the shared
 * methods field and then rebinds the table. The table's label provider and sorter resolve bank
 * names from the banks list, so load must have filled it before rows are drawn.
 */
package eelk.koguja.app.view;

import eelk.koguja.app.gui.TableEx;
import eelk.koguja.app.util.util.DbUtil;
import eelk.koguja.app.util.util.GuiUtil;
import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.app.viewer.AbstractSorter;
import eelk.koguja.app.viewer.DomComboViewer;
import eelk.koguja.app.viewer.DomLabelProvider;
import eelk.koguja.app.viewer.DomTableViewer;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.dao.MBank;
import eelk.koguja.lib.dao.MCongregation;
import eelk.koguja.lib.dao.MDonationMethod;
import eelk.koguja.lib.model.DomBank;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomDonationMethod;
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
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

/**
 * Administration of donation methods. They're associated to congregations.
 */
public class VDonationMethodAdmin extends View implements ISelectionChangedListener, ModifyListener, SelectionListener
{
	/**
	 * Handed to the exception handler inside each background worker, so database failures are
	 * logged under this class.
	 */
	private static final Logger logger = LogManager.getLogger(VDonationMethodAdmin.class);

	/** Donation methods of the selected congregation */
	private List<DomDonationMethod> methods;

	/**
	 * Filled by load with only the congregations where the user holds Admin permission; refresh
	 * binds it to the congregation combo.
	 */
	private List<DomCongregation> congregations;
	
	/**
	 * Filled by load; feeds the bank combo and the name lookups in the table's label provider and
	 * sorter, which turn a method's bankId into a bank name.
	 */
	private List<DomBank> banks;
	
	//lib
	private DomTableViewer<DomDonationMethod> vwrMethods;
	private DomComboViewer<DomCongregation> vwrCongregation;
	private DomComboViewer<DomBank> vwrBank;
	
	//controls
	private Combo cmbCongregation;
	
	private Group grpGroups;
	private Text txtName;
	private Text txtBankAccountNo;
	private Text txtComment;

	private Combo cmbBank;
	private Button btnAdd;
	private Button btnModify;
	private Button btnDelete;

	public VDonationMethodAdmin(Composite parent)
	{
		super(parent);
	}

	public VDonationMethodAdmin(Composite parent, int style)
	{
		super(parent, style);
	}

	/**
	 * Create the controls of the view.
	 */
	@Override
	protected void initControls()
	{
		// A single-column grid stacks the congregation chooser, the table, the edit fields and the
		// button row from top to bottom.
		setLayout(new GridLayout(1, false));
		
		Composite cmpCongregation = new Composite(this, SWT.NONE);
		cmpCongregation.setLayout(new GridLayout(2, false));

		Label lblCongregation = new Label(cmpCongregation, SWT.NONE);
		lblCongregation.setText(Resources.getString("VDonationMethodAdmin.lblCongregation"));
		lblCongregation.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

		// Read-only, so only listed congregations can be picked; its selection events reach
		// widgetSelected, which reloads the methods of the chosen congregation.
		cmbCongregation = new Combo(cmpCongregation, SWT.BORDER | SWT.READ_ONLY);
		cmbCongregation.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cmbCongregation.addSelectionListener(this);

		vwrCongregation = new DomComboViewer<DomCongregation>(cmbCongregation);
		
		
		Composite cmpTable = new Composite(this, SWT.NONE);
		cmpTable.setLayoutData(new GridData(GridData.FILL_BOTH));
		cmpTable.setLayout(new GridLayout(1, true));
		
		TableEx tblAttributes = new TableEx(cmpTable, SWT.BORDER | SWT.FULL_SELECTION);
		tblAttributes.setHeaderVisible(true);
		tblAttributes.setLayoutData(new GridData(GridData.FILL_BOTH));
		tblAttributes.setLinesVisible(true);

		// The creation order of these four columns fixes the indices 0 to 3 that the label
		// provider and the sorter switch on; adding or reordering a column needs the same change
		// in both.
		TableColumn colName = new TableColumn(tblAttributes.getTable(), SWT.CENTER);
		colName.setText(Resources.getString("VDonatonMethodAdmin.colName"));

		TableColumn colBank = new TableColumn(tblAttributes.getTable(), SWT.CENTER);
		colBank.setText(Resources.getString("VDonationMethodAdmin.colBank"));

		TableColumn colAccountNo = new TableColumn(tblAttributes.getTable(), SWT.CENTER);
		colAccountNo.setText(Resources.getString("VDonationMethodAdmin.colAccountNo"));

		TableColumn colComment = new TableColumn(tblAttributes.getTable(), SWT.CENTER);
		colComment.setText(Resources.getString("VDonationMethodAdmin.colCommment"));

		tblAttributes.setColMaxWidths(50, 50, 50, 50);
		tblAttributes.setFixedSizeColumns(false, false, false, false);

		if (getLayout() == null)
		{
			setLayout(new FormLayout());
		}

		// The label provider turns each row into column text; any index above 3 throws, so it must
		// stay in step with the columns created above.
		vwrMethods = new DomTableViewer<DomDonationMethod>(tblAttributes.getTable(), new DomLabelProvider<DomBank>()
		{
			@Override
			public String getColumnText(Object element, int columnIndex)
			{
				if (element == null)
					throw new NullPointerException("element");

				DomDonationMethod attribute = (DomDonationMethod) element;
				if (columnIndex == 0)
					return attribute.getName();
				else if (columnIndex == 1)
				{
					// bank is optional
					DomBank b = null;
					// Linear scan for the bank whose id equals the method's bankId; b is reset to
					// null on every miss, so a null bankId or an id absent from banks yields "-".
					// Example: bankId 7 with banks of ids 3 and 7 stops at the second entry and
					// returns its name.
					int j = banks.size();
					for (int i = 0; i < j; i++)
					{
						b = banks.get(i);
						if (attribute.getBankId() != null && b.getId() == attribute.getBankId().intValue())
							break;
						else
							b = null;
					}
					return b != null ? b.getName() : "-";
				}
				else if (columnIndex == 2)
				{
					// optional
					return attribute.getBankAccountNo() != null ? attribute.getBankAccountNo() : "-";
				}
				else if (columnIndex == 3)
					return attribute.getComment();
				else
					throw new IllegalArgumentException("columnindex");
			}
		}, new AbstractSorter()
		{
			// Returns the same strings the label provider displays, so clicking a header sorts by
			// the visible text, including "-" for a missing bank or account number.
			@Override
			public Comparable<String> getSortValue(Object element, int column)
			{
				if (element == null)
					throw new NullPointerException("element");

				DomDonationMethod attribute = (DomDonationMethod) element;
				if (column == 0)
					return attribute.getName();
				else if (column == 1)
				{
					// bank is optional
					DomBank b = null;
					int j = banks.size();
					for (int i = 0; i < j; i++)
					{
						b = banks.get(i);
						if (attribute.getBankId() != null && b.getId() == attribute.getBankId().intValue())
							break;
						else
							b = null;
					}
					return b != null ? b.getName() : "-";
				}
				else if (column == 2)
				{
					return attribute.getBankAccountNo() != null ? attribute.getBankAccountNo() : "-";
				}
				else if (column == 3)
					return attribute.getComment();
				else
					throw new IllegalArgumentException("column");
			}
		});
		// Lets selectionChanged copy the chosen row into the edit fields and re-evaluate the
		// buttons.
		vwrMethods.getViewer().addSelectionChangedListener(this);

		Composite cmpEditing = new Composite(this, SWT.NONE);
		cmpEditing.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cmpEditing.setLayout(new GridLayout(2, false));
		
		Label lblName = new Label(cmpEditing, SWT.NONE);
		lblName.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		lblName.setText(Resources.getString("VDonationMethodAdmin.lblName"));
		// The mandatory marking matches canAdd and collectTo, which both depend on the name field.
		GuiUtil.displayAsMandatory(lblName);
		
		txtName = new Text(cmpEditing, SWT.BORDER);
		txtName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Only the name field has a modify listener, so only typing a name changes whether Add is
		// enabled.
		txtName.addModifyListener(this);
		
		Label lblBank = new Label(cmpEditing, SWT.NONE);
		lblBank.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		lblBank.setText(Resources.getString("VDonationMethodAdmin.lblBank"));

		cmbBank = new Combo(cmpEditing, SWT.BORDER | SWT.READ_ONLY);
		cmbBank.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		vwrBank = new DomComboViewer<DomBank>(cmbBank);
		// Bank combo selections also reach widgetSelected, but none of its branches match that
		// source, so they have no effect there.
		cmbBank.addSelectionListener(this);

		Label lblBankAccountNo = new Label(cmpEditing, SWT.NONE);
		lblBankAccountNo.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		lblBankAccountNo.setText(Resources.getString("VDonationMethodAdmin.lblBankAccountNo"));

		txtBankAccountNo = new Text(cmpEditing, SWT.BORDER);
		txtBankAccountNo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label lblComment = new Label(cmpEditing, SWT.NONE);
		lblComment.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		lblComment.setText(Resources.getString("VDonationMethodAdmin.lblComment"));
	
		txtComment = new Text(cmpEditing, SWT.BORDER);
		txtComment.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Composite cmpButtons = new Composite(this, SWT.NONE);
		cmpButtons.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cmpButtons.setLayout(new GridLayout(3, true));

		btnAdd = new Button(cmpButtons, SWT.NONE);
		btnAdd.setText(Resources.getGenString("Add"));
		btnAdd.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		btnAdd.addSelectionListener(this);

		btnModify = new Button(cmpButtons, SWT.NONE);
		btnModify.setText(Resources.getGenString("Modify"));
		btnModify.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		btnModify.addSelectionListener(this);

		btnDelete = new Button(cmpButtons, SWT.NONE);
		btnDelete.setText(Resources.getGenString("Delete"));
		btnDelete.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		btnDelete.addSelectionListener(this);

		// Sets the initial button state while no row is selected.
		updateButtons();
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		// One listener serves the congregation combo and all three buttons; the event source picks
		// the action.
		if (e.getSource().equals(cmbCongregation))
		{
			loadMethods(vwrCongregation.getSelectedObjectID());
		}
		else if (e.getSource().equals(btnAdd))
		{
			createMethod(vwrCongregation.getSelectedObjectID());
		}
		else if (e.getSource().equals(btnModify))
		{
			modifyMethod(vwrMethods.getSelectedObject());
		}
		else if (e.getSource().equals(btnDelete))
		{
			deleteMethod(vwrMethods.getSelectedObject());
		}
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e)
	{
		// A default selection, such as pressing Enter, is handled exactly like a normal selection.
		widgetSelected(e);
	}

	/**
	 * Collect data from controls to the attribute
	 * @param attribute
	 * @return false if invalid
	 */
	private boolean collectTo(DomDonationMethod attribute)
	{
		// Text that trims to "-" counts as a placeholder and leaves the existing value untouched.
		// Example: " - " trims to "-", so a modified method keeps its old account number.
		if (!txtBankAccountNo.getText().trim().equals("-"))
		{
			attribute.setBankAccountNo(txtBankAccountNo.getText());
		}
		
		if (!txtComment.getText().trim().equals("-"))
		{
			attribute.setComment(txtComment.getText());
		}
		
		// The name is stored before it is checked, so on failure the attribute already holds the
		// empty name; every caller discards the attribute when false is returned.
		attribute.setName(txtName.getText());
		
		if (attribute.getName().trim().equals(""))
		{
			GuiUtil.informationDialog(getShell(), "Err.VDonationMethodAdmin.Name");
			txtName.setFocus();
			return false;
		}
		
		// With no bank selected, setBankId is skipped and the attribute keeps whatever bankId it
		// already had.
		if (vwrBank.getSelectedObject() != null)
		{
			attribute.setBankId(vwrBank.getSelectedObjectID());
		}
		
		return true;
	}

	/**
	 * Builds a new method from the fields under the given congregation id and inserts it in a
	 * worker. Returns -1 only when validation fails; a database error is reported inside the
	 * worker and still returns 0.
	 */
	protected int createMethod(final int congId)
	{
		final DomDonationMethod attribute = new DomDonationMethod();
		if (!collectTo(attribute))
			return -1;

		attribute.setCongregationId(congId);
		IRunnableWithProgress r = new IRunnableWithProgress()
		{
			public void run(IProgressMonitor p)
			{
				p.beginTask(Resources.getMsgString("CreatingObject"), -1);
				try
				{
					MDonationMethod.instance().create(attribute);
					// The list is re-read only after the commit succeeds; on an SQLException the
					// insert is rolled back and methods keeps its previous contents.
					Session.connection().commit();

					methods = MDonationMethod.listDonationMethods(attribute.getCongregationId());
					p.done();
				}
				catch (SQLException e)
				{
					p.done();
					Session.rollback();
					SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("Create"));
				}
			}
		};
		Operation.run(getShell(), true, r);

		// Runs after the worker, so the table shows the reloaded list, or the unchanged one after
		// a failure.
		refreshGroups();
		return 0;
	}

	private int modifyMethod(final DomDonationMethod domMethod)
	{
		// Field values are collected into the result of clone() rather than into domMethod, so the
		// name check below compares the edited name with the one the row had.
		final DomDonationMethod attribute = domMethod.clone();
		if (!collectTo(attribute))
			return -1;

		// A rename needs user confirmation; declining returns -1 without saving.
		if (!attribute.getName().equals(domMethod.getName()))
		{
			if (!GuiUtil.confirmationDialog(getShell(), "Msg.ConfirmDonationMethodMod", domMethod.getName(), txtName.getText()))
				return -1;
		}
		
		IRunnableWithProgress r = new IRunnableWithProgress()
		{
			public void run(IProgressMonitor p)
			{
				p.beginTask(Resources.getMsgString("Save.Saving"), -1);
				try
				{
					MDonationMethod.instance().modify(attribute);
					Session.connection().commit();

					methods = MDonationMethod.listDonationMethods(attribute.getCongregationId());
					p.done();
				}
				catch (SQLException e)
				{
					p.done();
					Session.rollback();
					// Errors during the save are reported with the "Load" error text.
					SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("Load"));
				}
			}
		};
		Operation.run(getShell(), true, r);

		refreshGroups();
		return 0;
	}

	private int deleteMethod(final DomDonationMethod domMethod)
	{
		// Deletion always asks for confirmation first; declining returns -1 before any database
		// work.
		if (!GuiUtil.confirmationDialog(getShell(), "Msg.ConfirmDonationMethodDel", domMethod.getName()))
			return -1;

		final DomDonationMethod attribute = domMethod;

		IRunnableWithProgress r = new IRunnableWithProgress()
		{
			public void run(IProgressMonitor p)
			{
				p.beginTask(Resources.getMsgString("DeletingObject"), -1);
				try
				{
					// Deletes by id only; the congregation id is still read afterwards to reload
					// the list.
					MDonationMethod.instance().delete(attribute.getId());
					Session.connection().commit();

					methods = MDonationMethod.listDonationMethods(attribute.getCongregationId());
					p.done();
				}
				catch (SQLException e)
				{
					p.done();
					Session.rollback();
					SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("Load"));
				}
				catch (ObjectNotFound e)
				{
					p.done();
					Session.rollback();
					SwtExceptionHandler.instance().Ex(e, logger,
							Resources.getErrString("Delete") + "." + Resources.getErrString("ObjectNotFound"));
				}
			}
		};
		Operation.run(getShell(), true, r);

		refreshGroups();
		return 0;
	}

	/**
	 * Replaces methods with the given congregation's methods and rebinds the table.
	 */
	protected void loadMethods(final int congId)
	{
		// For -1 an empty list is set first; the worker below still runs with -1 and replaces it
		// with whatever the listing returns, and the empty list remains only if that call fails.
		if (congId == -1)
		{
			methods = new ArrayList<DomDonationMethod>();
		}

		final int id = congId;
		IRunnableWithProgress r = new IRunnableWithProgress()
		{
			public void run(IProgressMonitor p)
			{
				p.beginTask(Resources.getString("Msg.LoadingDonationMethods"), -1);
				try
				{
					methods = MDonationMethod.listDonationMethods(id);
					p.done();
				}
				catch (SQLException e)
				{
					p.done();
					SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("Load"));
				}
			}
		};
		Operation.run(getShell(), true, r);
		refreshGroups();
	}

	/**
	 * Only fetches data and may throw SQLException; nothing is shown until refresh runs.
	 */
	public void load(IProgressMonitor p) throws SQLException
	{
		congregations = MCongregation.listMyCongregations(IDbUtil.Permission.Admin);
		banks = MBank.listBanks();
	}

	/**
	 * Binds the lists that load fetched, selects the session's congregation in the combo and loads
	 * that congregation's methods.
	 */
	public void refresh()
	{
		vwrCongregation.setSource(congregations);
		vwrBank.setSource(banks);
		vwrCongregation.setSelectedObject(Session.congregation().getId());

		loadMethods(Session.congregation().getId());
		refreshGroups();
	}

	/**
	 * Rebinds the table to the current methods list; called after every load, create, modify and
	 * delete.
	 */
	public void refreshGroups()
	{
		vwrMethods.setSource(methods);
	}

	@Override
	public void selectionChanged(SelectionChangedEvent event)
	{
		// With no row selected, all edit fields and the bank choice are cleared, leaving the form
		// ready for a new entry.
		if (event.getSelection().isEmpty())
		{
			txtComment.setText("");
			txtName.setText("");
			txtBankAccountNo.setText("");
			vwrBank.setSelectedObject(null);
		}
		else
		{
			if (vwrMethods.getSelectedObject().getComment() != null)
			{
				txtComment.setText(vwrMethods.getSelectedObject().getComment());
			}
			else
				txtComment.setText("");
			
			if (vwrMethods.getSelectedObject().getBankAccountNo() != null)
			{
				txtBankAccountNo.setText(vwrMethods.getSelectedObject().getBankAccountNo());
			}
			else
				txtBankAccountNo.setText("");
			
			// A null name leaves the name field's previous text in place.
			if (vwrMethods.getSelectedObject().getName() != null)
			{
				txtName.setText(vwrMethods.getSelectedObject().getName());
			}
			
			if (vwrMethods.getSelectedObject().getBankId() != null)
			{
				vwrBank.setSelectedObject(vwrMethods.getSelectedObject().getBankId());
			}
			else
				vwrBank.setSelectedObject(null);
		}
		// Runs after the fields are filled, so Add and Modify reflect the copied name.
		updateButtons();
	}

	@Override
	public void modifyText(ModifyEvent e)
	{
		updateAddButton();
	}

	/**
	 * Enable buttons when appropriate
	 */
	public void updateButtons()
	{
		// Modify and Delete are turned off when canEdit refuses the selected row, whatever the
		// other checks say.
		updateAddButton();

		if (!canEdit())
		{
			btnModify.setEnabled(false);
			btnDelete.setEnabled(false);
		}
		else
		{
			btnModify.setEnabled(canModify());
			btnDelete.setEnabled(canDelete());
		}
	}

	public void updateAddButton()
	{
		btnAdd.setEnabled(canAdd());
	}

	private boolean canAdd()
	{
		return Util.c(txtName.getText()) != null;
	}

	private boolean canModify()
	{
		// Modify needs both a name that allows Add and a selected row.
		return canAdd() && canDelete();
	}

	private boolean canDelete()
	{
		// True whenever the table has a selected row; the congregation rule is checked separately
		// in canEdit.
		return !vwrMethods.getViewer().getSelection().isEmpty();
	}

	private boolean canEdit()
	{
		// methods without a congregation (id 0) may only be edited by a superuser
		if (canDelete())
		{
			DomDonationMethod dm = vwrMethods.getSelectedObject();
			// getCongregationId() is unboxed with intValue(), so the check compares the plain int
			// against 0.
			if (dm.getCongregationId().intValue() == 0 && !DbUtil.isSuperuser(getShell(), false))
				return false;
		}

		return true;
	}
}
