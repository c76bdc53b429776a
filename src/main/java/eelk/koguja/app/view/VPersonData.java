/*
 * Provides an SWT panel that shows one related person: last name and first name, plus a code or
 * birth date, marital status, active address and congregation, depending on the constructor flags.
 * The user can search for, clear, add or remove that person. The mode is fixed at construction:
 * SELECT_CLEAR puts Select and Clear buttons in a panel under a two-column grid, while ADD_REMOVE
 * puts Add, Remove and Clear in a third grid column. Selecting runs the person-search sequence,
 * stores the chosen id, loads the person and congregation under a progress dialog, then refreshes
 * the fields. The isPersonSet flag decides whether load keeps a person supplied through setPerson
 * or fetches it by id, and changes are reported to registered listeners with an integer event
 * type.
 */
package eelk.koguja.app.view;

import eelk.koguja.app.dao.dao.MPersonSwt;
import eelk.koguja.app.seq.SeqSelectPerson;
import eelk.koguja.app.seq.Sequence;
import eelk.koguja.app.util.util.GuiUtil;
import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.dao.MCongregation;
import eelk.koguja.lib.events.BusinessObjectManagedEvent;
import eelk.koguja.lib.events.IBusinessObjectManagedListener;
import eelk.koguja.lib.model.DomAddress;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.util.PersonCode;
import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.Util;

import java.lang.reflect.InvocationTargetException;
import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class VPersonData extends VEdit implements SelectionListener, ModifyListener {
	
	/**
	 * Mode value for a two-column grid with a separate Select/Clear button panel underneath. Only
	 * in this mode does refresh fill the fields, and only here does chechMandatory toggle the
	 * Select button.
	 */
	public static final int SELECT_CLEAR = 0;
	
	/**
	 * Mode value for a three-column grid whose third column holds Add, Remove and Clear, with
	 * empty labels padding the rows that have no button.
	 */
	public static final int ADD_REMOVE = 1;
	
			
	private static final Logger logger = LogManager.getLogger(VPersonData.class);	
	
	/**
	 * True while the person came from setPerson; load then keeps it instead of reading it from the
	 * database. setObjectID resets it, so setPerson must set it after calling setObjectID.
	 */
	private boolean isPersonSet = false;

	/**
	 * The displayed person, or null when nothing is selected; the DomPerson overload of setPerson
	 * stores an instance built through the DomPerson copy constructor.
	 */
	private DomPerson person;
	
	/**
	 * Congregation of the current person as looked up by load; null when the person has none or
	 * after a clear.
	 */
	private DomCongregation congregation;
	
	private boolean isDeleted = false;
	
	/**
	 * Written inside the runnable in collect and read after Operation.run returns, carrying the
	 * existence-check result out of the anonymous class.
	 */
	private boolean collectSucceeded;

	/**
	 * Receivers of select, remove and clear events, called in registration order; a listener added
	 * twice is called twice.
	 */
	private final List<IBusinessObjectManagedListener> lstBusinessObjectListeners = new ArrayList<IBusinessObjectManagedListener>();
	
	/**
	 * Created on the first search and reused afterwards, so each later search only replaces its
	 * conditions.
	 */
	private SeqSelectPerson seqSelectPerson;
	
	/**
	 * Whether the code/birth date row is built; Text fields of rows not built stay null, so each
	 * use of them is guarded by the same flag.
	 */
	private final boolean createCode;
	
	private final boolean createCong;
	
	/**
	 * Not final because two constructors leave it false; only the five- and six-argument
	 * constructors set it.
	 */
	private boolean createAddress = false;
	
	/**
	 * The combo is built only in SELECT_CLEAR mode, so cmbMaritalStatus stays null in ADD_REMOVE
	 * even when this is true.
	 */
	private boolean createMaritalStatus = true;
	
	private final int mode;
	
	private Text txtName;
	private Text txtFirstName;
	private Text txtPersonCode;
	private Text txtAddress;
	private Text txtCongregation;
	/**
	 * Starts selected and is unchecked by emptyPerson; selectPerson passes the inverse of its
	 * selection as the last search argument.
	 */
	private Button chkCurrentCongOnly;

	private Button btnSelect;
	private Button btnClearPerson;
	private Button btnAdd;
	private Button btnRemove;
	
	private Combo cmbMaritalStatus;
	
	
	
	public VPersonData(Composite parent) {
		this(parent, SWT.NONE);
	}
	
	/**
	 * Default configuration: code and congregation rows, no address, marital status shown,
	 * SELECT_CLEAR mode.
	 */
	public VPersonData(Composite parent, int style) {
		super(parent, style);
		
		createCode = true;
		createCong = true;
		createAddress = false;
		mode = SELECT_CLEAR;
		
		initControlsRep();
	}	

	/**
	 * The address row is left off and marital status keeps its default of shown; the controls are
	 * built only after the flags are assigned, because the layout reads them.
	 */
	public VPersonData(Composite parent, boolean createCode, boolean createCong, int mode) {
		super(parent, SWT.NONE);
		
		this.createCode = createCode;
		this.createCong = createCong;
		this.mode = mode;
		
		initControlsRep();
	}
	
	public VPersonData(Composite parent, boolean createCode, boolean createAddress, boolean createCong, int mode) {
		super(parent, SWT.NONE);
		
		this.createCode = createCode;
		this.createAddress = createAddress;
		this.createCong = createCong;
		this.mode = mode;
		
		initControlsRep();
	}
	
	public VPersonData(Composite parent, boolean createCode, boolean createAddress, boolean createCong, boolean createMaritalStatus, int mode) {
		super(parent, SWT.NONE);
		
		this.createCode = createCode;
		this.createAddress = createAddress;
		this.createCong = createCong;
		this.createMaritalStatus = createMaritalStatus;
		this.mode = mode;
		
		initControlsRep();
	}

	
	public DomPerson getPerson() {
		return person;
	}
	
	/**
	 * do not use for person changed, neither for person clear
	 */
	public void setPerson(DomPerson value) {
		person = new DomPerson(value);
		isDeleted = false;
		setObjectID(value == null ? null : value.getId());
		isPersonSet = true;
	}
	
	/**
	 * Builds a fresh person from loose values; a null id becomes -1 on the person while the
	 * panel's object id stays null. isPersonSet is set after setObjectID, which would otherwise
	 * clear it, so a following load keeps these values.
	 */
	public void setPerson(Integer id, String firstName, String lastName, Date birthdate, String code) {
		setObjectID(id);
		
		person = new DomPerson();
		person.setId(id== null? -1 : id.intValue());
		person.setFirstName(firstName);
		person.setLastName(lastName);
		person.setBirthDate(birthdate);
		person.setCode(code);
		
		isDeleted = false;
		isPersonSet = true;
	}
	
	public boolean isDeleted() {
		return isDeleted;
	}
	
	/**
	 * Every id change, including the one inside setPerson, drops isPersonSet, so the next load
	 * re-reads the person unless the caller sets the flag again afterwards.
	 */
	public void setObjectID(Integer objectID) {
		super.setObjectID(objectID);
		isPersonSet = false;
	}
	
	/**
	 * Clears the state and every built field, unchecks the check box and re-evaluates the Select
	 * button. It then sends event 4, whose person is null. Used by the Clear button and after
	 * Remove.
	 */
	public void emptyPerson() {
		setObjectID(null);
		person = null;
		congregation = null;
		isDeleted = false;
		
		txtName.setText("");
		txtFirstName.setText("");
		if(cmbMaritalStatus != null) {
			cmbMaritalStatus.select(0);
		}
		if(createCong) {
			txtCongregation.setText("");
		}
		if(createAddress) {
			txtAddress.setText("");	
		}
		if(createCode) {
			txtPersonCode.setText("");
		}
		chkCurrentCongOnly.setSelection(false);
		
		chechMandatory();
		
		notifyListeners(4);
	}
	
	/**
	 * Fails with a dialog when no person is held, or when the typed names or code differ from the
	 * held person, since the fields may be edited after selection. Both sides go through Util.d
	 * before comparing. The code field is matched against the birth date as text when the person
	 * has one, otherwise against the stored code, so a person with both is compared only by date.
	 */
	public boolean isPersonOk() {
		if(getPerson() == null) {
			GuiUtil.informationDialog(getShell(), "Err.RelatedPersonMissing");
			txtName.setFocus();
			return false;
		}
		
		boolean result = true;
		
		if(Util.compare(
				Util.d(getPerson().getFirstName()), 
						Util.d(txtFirstName.getText())) != 0) {
			result = false;
		}
		if(Util.compare(
				Util.d(getPerson().getLastName()), 
						Util.d(txtName.getText())) != 0) {
			result = false;
		}
		if(createCode) {
			if(Util.compare(
					Util.d(getPerson().getBirthDate() != null ? Util.dateToStr(getPerson().getBirthDate()) : getPerson().getCode()), 
							Util.d(txtPersonCode.getText())) != 0) {
				result = false;
			}
		}
		
		if(result == false) {
			btnSelect.setCapture(true);
			
			GuiUtil.informationDialog(getShell(), "Err.RelatedPersonChanged");
		}
		
		return result;
	}

	
	/**
	 * Without a person it blanks every built field and resets marital status to the unset entry;
	 * with one, fields are written only in SELECT_CLEAR mode. The combo index is the stored status
	 * plus one because index 0 is unset: status 0 shows index 1, null shows 0. The code field
	 * takes the birth date text, else the code, else keeps its text. The address is re-read on
	 * each refresh; an SQL error is reported and the other fields still update.
	 */
	public void refresh() {
		if(person == null) {
			txtName.setText("");
			txtFirstName.setText("");
			if(cmbMaritalStatus != null) {
				cmbMaritalStatus.select(0);
			}
			if(createCode) {
				txtPersonCode.setText("");
			}
			if(createAddress) {
				txtAddress.setText("");
			}
			if(createCong) {
				txtCongregation.setText("");
			}
			return;
		}
		
		if(mode == SELECT_CLEAR) {
			txtName.setText(Util.d(person.getLastName()));
			txtFirstName.setText(Util.d(person.getFirstName()));
			if(createMaritalStatus) {
				cmbMaritalStatus.select(person.getMaritalStatus() == null ? 0 :person.getMaritalStatus() +1);
			}
			if(person.getBirthDate()!= null && createCode) {
				txtPersonCode.setText(Util.dateToStr(person.getBirthDate()));
			} else if(person.getCode()!= null && createCode) {
				txtPersonCode.setText(Util.d(person.getCode()));
			}
			if(createAddress) {
				try {
					DomAddress tempAddress = MPersonSwt.instance().getPersonsActiveAddress(person.getId());
					
					if(tempAddress != null) {
						txtAddress.setText(Util.d(tempAddress.toString()));
					}	
				} catch (SQLException e) {
					SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("Load"));
				}
			}
			if(createCong) {
				txtCongregation.setText(congregation == null? "" : congregation.getName());
			}
		}
	}
		
	/**
	 * Runs inside a progress operation started by selectPerson. With no id, it drops the person
	 * unless setPerson supplied one. With an id, it fetches the person unless one was supplied,
	 * then looks up the congregation id and, when present, the congregation.
	 */
	public void load(IProgressMonitor p) throws SQLException, ObjectNotFound {
		if(getObjectID() == null) {
			if(!isPersonSet) {
				person = null;
			}
			return;
		}
		
		if(!isPersonSet) {
			person = new DomPerson();
			person = MPersonSwt.instance().getFromAll(getObjectID());
			logger.debug(person.getMaritalStatus());
			
			isPersonSet = false;
		}
		
		Integer congId = MPersonSwt.instance().getCongregation(getObjectID());
		congregation = (congId == null)? null : MCongregation.instance().get(congId);	
	}
	
	public boolean save(IProgressMonitor p) throws SQLException {
		return false;
	}
	
	/**
	 * With no id there is nothing to check and it returns true. Otherwise it writes the combo back
	 * into the person as index minus one, with 0 meaning null (index 3 gives status 2). It then
	 * checks under a progress dialog whether the person still exists; if not, or if the check hit
	 * an SQL error, the user's answer to a confirmation dialog is returned.
	 */
	@Override
 	public boolean collect() {
		if(getObjectID()== null) {
			return true;
		}
		
		if(cmbMaritalStatus != null) {
			person.setMaritalStatus(cmbMaritalStatus.getSelectionIndex() == 0 ? null : cmbMaritalStatus.getSelectionIndex() -1);
		}
	
		Operation.run(getShell(), true, new IRunnableWithProgress() {
			public void run(IProgressMonitor p) throws InvocationTargetException, InterruptedException {
				try {
					p.beginTask(Resources.getMsgString("Load.Loading"), IProgressMonitor.UNKNOWN);
					collectSucceeded = MPersonSwt.instance().exists(getObjectID());
					p.done();
				} catch (SQLException ex) {
					p.done();
					SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("Save"));
					collectSucceeded = false;
				}
			}
		});
		
		if(!collectSucceeded) {
			return GuiUtil.confirmationDialog(GuiUtil.activeShell(), "Err.VPersonData.PersonDeleted", getPerson().toString());
		}		
		
		return true;
	}	
	
	
	/**
	 * Listeners receive a BusinessObjectManagedEvent carrying the person held at the moment of
	 * firing.
	 */
	public void addBusinessObjectListener(IBusinessObjectManagedListener<DomPerson> listener) {
		lstBusinessObjectListeners.add(listener);
	}
	
	public void removeBusinessObjectListener(IBusinessObjectManagedListener<DomPerson> listener) {
		lstBusinessObjectListeners.remove(listener);
	}

	/**
	 * Event types used here: 1 after a completed select or add, 2 on remove, 4 on clear.
	 */
	protected void notifyListeners(int eventType) {
		BusinessObjectManagedEvent<DomPerson> e = new BusinessObjectManagedEvent<DomPerson>(this, person, eventType);
		for(IBusinessObjectManagedListener<DomPerson> listener: lstBusinessObjectListeners) {
			listener.businessObjectManaged(e);
		}
	}
	
	
	
	/**
	 * Only the last name field is registered, because it alone feeds the Select button rule.
	 */
	public void modifyText(ModifyEvent e) {
		if(txtName == e.getSource()) {
			chechMandatory();
		}
	}
	
	
	/**
	 * Add behaves like Select, and both notify only when the search sequence completed. Remove
	 * notifies before clearing so the event still carries the removed person.
	 */
	public void widgetSelected(SelectionEvent e) {
		if(btnSelect == e.getSource()) {
			if(selectPerson()) {
				notifyListeners(1);
			}
		} else if(btnClearPerson == e.getSource()) {
			emptyPerson();
		} else if(btnAdd == e.getSource()) {
			if(selectPerson()) {
				notifyListeners(1);
			}
		} else if(btnRemove == e.getSource()) {
			notifyListeners(2);
			emptyPerson();
		} else if(chkCurrentCongOnly == e.getSource()) {
			chechMandatory();
		}		
	}

	/**
	 * A default selection does the same as a click.
	 */
	public void widgetDefaultSelected(SelectionEvent e) {
		widgetSelected(e);
	}

	
	/**
	 * Each control is null-checked because optional rows may not be built. Address and
	 * congregation fields are not touched; they are created disabled.
	 */
	@Override
	public void setEnabled(boolean b) {
		super.setEnabled(b);

		if(txtName != null) 
			txtName.setEnabled(b);
		if(txtFirstName != null) 
			txtFirstName.setEnabled(b);
		if(txtPersonCode != null)
			txtPersonCode.setEnabled(b);
		if(cmbMaritalStatus != null)
			cmbMaritalStatus.setEnabled(b);
		if(chkCurrentCongOnly != null)
			chkCurrentCongOnly.setEnabled(b);
	}

	/**
	 * Fills the search sequence from the typed fields and runs it. When it completes, the chosen
	 * id is stored, loaded under a progress dialog and shown. The code text is passed as a date
	 * through strToSqlDate and, only if PersonCode accepts it, as a person code; without a code
	 * row both get null. A load error is rolled back and reported, yet the method still returns
	 * true, so the caller still sends event 1.
	 */
	protected boolean selectPerson() {
	
		if(seqSelectPerson == null) {
			seqSelectPerson = new SeqSelectPerson(getShell());
		}
		
		final String code = createCode ? txtPersonCode.getText() : null;
		
		seqSelectPerson.setSearchCond(
				txtFirstName.getText(),
				txtName.getText(),
				Util.strToSqlDate(code),
				PersonCode.isCorrect(code) ? code : null,
				!chkCurrentCongOnly.getSelection()
		);
		
		boolean seqSuccessful = Sequence.execSequence(seqSelectPerson).equals(Sequence.SeqResult.SeqCompleted);
		
		if(!seqSuccessful) {
			return false;
		}
		
		// The new id resets isPersonSet, so the load below fetches the chosen person rather than
		// keeping one from setPerson.
		setObjectID(seqSelectPerson.getPersonId());
		
		Operation.run(getShell(), true, new IRunnableWithProgress() {
			public void run(IProgressMonitor p) throws InvocationTargetException, InterruptedException {
				try {
					p.beginTask(Resources.getMsgString("Load.Loading"), IProgressMonitor.UNKNOWN);
					load(p);
					p.done();
				} catch (SQLException ex) {
					p.done();
					Session.rollback();
					SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("Load"));
				} catch (ObjectNotFound ex) {
					p.done();
					Session.rollback();
					SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("ObjectNotFound"));
				}
			}
		});
		refresh();
		return true;
	}
	
	
	@Override
	protected void initControls() {
		// controls are created in initControlsRep()
	}
	
	/**
	 * Called by every constructor after the mode and create flags are assigned, since the branches
	 * below read them. Rows are added in grid order: label, field and, in ADD_REMOVE, a button or
	 * an empty filler label so each row spans all three columns.
	 */
	protected void initControlsRep() {
		setLayout(new FormLayout());
		
		FormData formData = new FormData();
	  	formData.left = new FormAttachment(0, 0);
	  	formData.top = new FormAttachment(0, 0);
	  	formData.right = new FormAttachment(100, 0);
	  	Composite cmpData = new Composite(this, SWT.NONE);
	  	cmpData.setLayoutData(formData);
		// Two columns hold label and field; ADD_REMOVE adds a third for its buttons.
		switch(mode) {
			case(VPersonData.SELECT_CLEAR): {
	  			cmpData.setLayout(new GridLayout(2, false));
			}
			break;
			case(VPersonData.ADD_REMOVE): 
			cmpData.setLayout(new GridLayout(3, false));
			break;
		}
	  	
	
	 	Label lblName = new Label(cmpData, SWT.NONE);
	 	lblName.setText(Resources.getString("VPersonData.lblName"));
	 	lblName.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

	 	txtName = new Text(cmpData, SWT.BORDER);
	 	txtName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
 		txtName.addModifyListener(this);
	 	txtName.setTextLimit(240);
	 	
	 	if(mode == ADD_REMOVE ) {
		 	btnAdd = new Button(cmpData, SWT.PUSH);
			GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
			btnAdd.setText(Resources.getGenString("AddF"));
			btnAdd.setLayoutData(data);
			btnAdd.addSelectionListener(this);
	 	}
	 	
	 	Label lblFirstName = new Label(cmpData, SWT.NONE);
	 	lblFirstName.setText(Resources.getString("VPersonData.lblFirstName"));
	 	lblFirstName.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

	 	txtFirstName = new Text(cmpData, SWT.BORDER);
	 	txtFirstName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	 	txtFirstName.setTextLimit(240);
	 	
	 	if(mode == ADD_REMOVE) {
		 	btnRemove = new Button(cmpData, SWT.PUSH);
			GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
			btnRemove.setText(Resources.getGenString("Remove"));
			btnRemove.setLayoutData(data);
			btnRemove.addSelectionListener(this);
		}
	 	
	 	if(createCode) {
		 	Label lblPersonCode = new Label(cmpData, SWT.NONE);
		 	lblPersonCode.setText(Resources.getString("VPersonData.lblPersonCode"));
		 	lblPersonCode.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
	
		 	txtPersonCode = new Text(cmpData, SWT.BORDER);
		 	txtPersonCode.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		 	txtPersonCode.setTextLimit(240);
		 	
		 	if(mode == ADD_REMOVE) {
		 		// The filler occupies this row's third column so the next label starts a new row.
		 		new Label(cmpData, SWT.NONE);
		 	}
	 	}
	 	
	 	// FIXME see oleks ka valikule suvaline rida, nagu btnRemove, või btnSelect või btnAdd
	 	if(mode == SELECT_CLEAR && createMaritalStatus) {
	 		// Index 0 is the unset entry and indexes 1 to 5 stand for stored statuses 0 to 4, the
	 		// mapping refresh and collect rely on.
	 		Label lblMaritalStatus = new Label(cmpData, SWT.NONE);
		 	lblMaritalStatus.setText(Resources.getString("VPersonEdit.lblMaritalStatus"));
		 	lblMaritalStatus.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
	
	 		cmbMaritalStatus = new Combo(cmpData, SWT.READ_ONLY | SWT.BORDER);
	 		cmbMaritalStatus.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			cmbMaritalStatus.add(Resources.getString("VPersonEdit.rdbUnset"),	0);
			cmbMaritalStatus.add(Resources.getString("VPersonEdit.rdbSingle"), 	1);
			cmbMaritalStatus.add(Resources.getString("VPersonEdit.rdbMarried"),	2);
			cmbMaritalStatus.add(Resources.getString("VPersonEdit.rdbDivorced"),	3);
			cmbMaritalStatus.add(Resources.getString("VPersonEdit.rdbWidow"),	4);
			cmbMaritalStatus.add(Resources.getString("VPersonEdit.rdbCommonlaw"	),5);
			cmbMaritalStatus.select(0);
	 	}
	 	
	 	if(createAddress) {
		 	Label lblAddress = new Label(cmpData, SWT.NONE);
		 	lblAddress.setText(Resources.getString("VPersonData.lblAddress"));
		 	lblAddress.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
	
		 	txtAddress = new Text(cmpData, SWT.BORDER);
		 	txtAddress.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		 	txtAddress.setEnabled(false);
		 	txtAddress.setTextLimit(240);
		 	
		 	if(mode == ADD_REMOVE) {
		 		new Label(cmpData, SWT.NONE);
		 	}
	 	}
	 	
	 	
	 	if(createCong) {
		 	Label lblCongregation = new Label(cmpData, SWT.NONE);
		 	lblCongregation.setText(Resources.getString("VPersonData.lblCongregation"));
		 	lblCongregation.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
	
		 	txtCongregation = new Text(cmpData, SWT.BORDER);
		 	txtCongregation.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		 	txtCongregation.setEnabled(false);
		 	txtCongregation.setTextLimit(240);
		 	
		 	if(mode == ADD_REMOVE) {		 		 	
		 		new Label(cmpData, SWT.NONE);
		 	}
	 	}
	 	
	 	
	 	// The empty label takes the label column so the check box lines up under the fields.
	 	new Label(cmpData, SWT.NONE);
	 	
	 	chkCurrentCongOnly = new Button(cmpData, SWT.CHECK);
	 	chkCurrentCongOnly.setText(Resources.getString("VPersonData.chkAllPersons"));
	 	// Starting checked lets Select be enabled even while the name field is empty.
	 	chkCurrentCongOnly.setSelection(true);
	 	chkCurrentCongOnly.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
	 	chkCurrentCongOnly.addSelectionListener(this);
	 	
	 	switch(mode) {
	 		case(VPersonData.ADD_REMOVE): {
			 	btnClearPerson = new Button(cmpData, SWT.NONE);
				GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
				btnClearPerson.setText(Resources.getGenString("Clear"));
				btnClearPerson.setLayoutData(data);
				btnClearPerson.addSelectionListener(this);
	 		}
	 		break;
	 		case VPersonData.SELECT_CLEAR:
			 	// The panel is attached below the data grid and to the right edge, holding Select
			 	// and Clear in two equal columns.
			 	Composite cmpPanelButtons = new Composite(this, SWT.NONE);
			 	cmpPanelButtons.setLayout(new GridLayout(2, true));
		 		
			 	formData = new FormData();
		  		formData.top = new FormAttachment(cmpData);
		  		formData.right = new FormAttachment(100, 0);
		  		cmpPanelButtons.setLayoutData(formData);
		  		
			 	btnSelect = new Button(cmpPanelButtons, SWT.NONE);
			 	btnSelect.setText(Resources.getGenString("SelectF"));
			 	btnSelect.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			 	btnSelect.addSelectionListener(this);

			 	btnClearPerson = new Button(cmpPanelButtons, SWT.NONE);
			 	btnClearPerson.setText(Resources.getGenString("Clear"));
			 	btnClearPerson.setLayoutData(new GridData());
			 	btnClearPerson.addSelectionListener(this);
	 	}

	 	// Sets the initial Select state once all controls exist.
	 	chechMandatory();
	}

	/**
	 * In SELECT_CLEAR, Select is enabled when Util.c of the last name is not null or the check box
	 * is checked; an empty name with the box unchecked disables it. In ADD_REMOVE there is no
	 * Select button and nothing changes.
	 */
	private void chechMandatory() {
		if(mode == SELECT_CLEAR) {
			btnSelect.setEnabled(Util.c(txtName.getText()) != null || chkCurrentCongOnly.getSelection());
		}
	}
	
	/**
	 * Needs the marital combo, which exists only in SELECT_CLEAR mode with marital status enabled.
	 */
	public void setMaritalStatusEnabled(boolean value) {
		cmbMaritalStatus.setEnabled(value);
	}
	
	/**
	 * Takes a raw combo index rather than a stored status: 0 is unset, so stored status n is index
	 * n+1.
	 */
	public void setMaritalStatus(int value) {
		cmbMaritalStatus.select(value);
	}
}
