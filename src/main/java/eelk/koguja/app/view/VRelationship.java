/*
 * Edits one relationship between two persons in an SWT form: two person panels flank a radio group
 * (parent, child, spouse, or another type picked in a combo), with a description label, a table of
 * both persons' addresses with one checkbox column per person, and a comment field. load fetches
 * the relationship, puts the persons in stored order, loads each person's addresses and splits off
 * the parent and spouse types; refresh then pushes this state into the widgets. collect validates
 * the widgets back into the relationship, and save either writes it with both address lists or
 * ends it. Radio clicks and person changes rebuild the description by running collect quietly,
 * with skipSetFocus set, and reload the changed person's addresses. The table rows come from a
 * merged list, while the checkbox columns read and edit the two per-person lists directly.
 */
package eelk.koguja.app.view;

import eelk.koguja.app.dao.dao.MPersonSwt;
import eelk.koguja.app.gui.TableEx;
import eelk.koguja.app.util.util.GuiUtil;
import eelk.koguja.app.util.util.ImageFactory;
import eelk.koguja.app.util.util.Operation;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.app.viewer.DomComboViewer;
import eelk.koguja.app.viewer.DomLabelProvider;
import eelk.koguja.app.viewer.DomTableViewer;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.dao.MRelationship;
import eelk.koguja.lib.dao.MRelationshipType;
import eelk.koguja.lib.events.BusinessObjectManagedEvent;
import eelk.koguja.lib.events.IBusinessObjectManagedListener;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomPersonAddress;
import eelk.koguja.lib.model.DomRelationship;
import eelk.koguja.lib.model.DomRelationshipType;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.Util;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ArrayList;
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
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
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
 * The VRelationship defines view for data edit on a Relationship
 * It is a composite of 2 VPersonData on Persons,
 * relationship, types and comments. It also handles the Address
 * list table and the related editor with 2 checkboxes.
 * When both persons are ok it adds lines in Address list to input for each address of each Person.
 * When an address belongs to a person, the checkbox of that person
 * has a checkmark.
 */
public class VRelationship extends VEdit implements
	SelectionListener,
	IBusinessObjectManagedListener<DomPerson> {

	// Class specific fields
	private final static Logger logger = LogManager.getLogger(VRelationship.class);

	/** When we are generating relationship specification - set to true so that we do 
	 *  not get focus set on invalid fields through recursive calls.
	 */
	private boolean skipSetFocus = false;
	
	/** Index of the person whose addresses are reloaded by updateAddresses.
	 */
	private int updAddrPersonIndex;

	/** IDs of the parent and spouse relationship types, which are
	 *  chosen with their own radio buttons
	 */
	private Integer parentRelId, spouseRelId;
	
	/** Data - domain objects  */
	private DomRelationship relationship;
	/**
	 * Types offered in the 'other' combo; load removes the parent and spouse types from it.
	 */
	private List<DomRelationshipType> relTypes;
	/**
	 * The address list that save writes for the first person; a checkmark in column 1 means
	 * membership in this list.
	 */
	private List<DomPersonAddress> person1Addresses;
	/**
	 * The second person's address list, written by save and shown in column 2.
	 */
	private List<DomPersonAddress> person2Addresses;
	/**
	 * Table rows: all of person 1's addresses plus person 2's addresses that do not match one of
	 * them, rebuilt by loadAddresses.
	 */
	private List<DomPersonAddress> personsAddresses;
	/**
	 * Viewer over cmbOther whose source is relTypes; selection is set and read by type ID.
	 */
	private DomComboViewer<DomRelationshipType> vwrRelTypes;
	/**
	 * Viewer over the address table whose source is personsAddresses; the checkbox editors act on
	 * its selected object.
	 */
	private DomTableViewer<DomPersonAddress> vwrPersonsAddresses;
	
	/** First person data */
	private Group grpPerson1;
	/**
	 * Panel for the first person; its events reach businessObjectManaged because initControls
	 * registers this view as a listener.
	 */
	private VPersonData vwPerson1;
	
	/** Relationship */
	private Composite cmpRelationship;
	/**
	 * Parent and child both store parentRelId; which one is shown depends on the birth dates of
	 * the two persons.
	 */
	private Button rdbParent;
	private Button rdbChild;
	private Button rdbSpouse;
	private Button rdbOther;
	/**
	 * Enabled only while rdbOther is selected, which refresh and widgetSelected keep in step.
	 */
	private Combo cmbOther;
	/**
	 * Swaps the two persons through switchPersons.
	 */
	private Button btnSwitchPersons;
	private Group grpPerson2;
	private VPersonData vwPerson2;
	/**
	 * Shows the text from generateRelDescription, or "..." when no description can be built.
	 */
	private Label lblRelationship;
	
	/** Address */
	private Group grpAddresses;
	/**
	 * Three columns: address text, then one checkbox column for each person.
	 */
	private TableEx tblAddresses;
	
	/** Comment */
	private Group grpComment;
	/**
	 * Limited to 240 characters in initControls.
	 */
	private Text txtComment;
	
	/** Constructor
	 */
	public VRelationship(Composite parent) {
		super(parent);
	}

	/** Constructor 
	 */
	public VRelationship(Composite parent, int style) {
		super(parent, style);
	}
	
	/** Get ID of first person */
	public Integer getPerson1Id() {
		// Reads the panel directly, so after load has swapped the panels this is the
		// relationship's stored first person.
		return vwPerson1.getObjectID();
	}
	
	/** Set ID of first person */
	public void setPerson1Id(Integer value) {
		// Changes only the panel; load must run again to fetch the relationship and addresses for
		// the new ID.
		vwPerson1.setObjectID(value);
	}

	/** Get ID of second person */
	public Integer getPerson2Id() {
		return vwPerson2.getObjectID();
	}
	
	/** Set ID of second person */
	public void setPerson2Id(Integer value) {
		vwPerson2.setObjectID(value);
	}
	
	/** Clear the relationship type and start a new relationship between the persons
	 */
	public void endRelationship() {
		// Clears all four radios and replaces the relationship with a new one that holds only the
		// two current person IDs, so a type has to be chosen again before collect succeeds.
		rdbChild.setSelection(false);
		rdbParent.setSelection(false);
		rdbSpouse.setSelection(false);
		rdbOther.setSelection(false);
		relationship = new DomRelationship();
		relationship.setPerson1Id(vwPerson1.getObjectID());
		relationship.setPerson2Id(vwPerson2.getObjectID());
	}
	
	/** Load data in relationship.
	 */
	@Override
	public void load(IProgressMonitor p) throws SQLException, ObjectNotFound {
		// Six units of work in total; each step below reports one.
		p.beginTask(Resources.getMsgString("Load.Loading"), 6);
		if (getPerson1Id() != null && getPerson2Id() != null) {
			// The relationship is fetched only when both IDs are known; otherwise it is null, and
			// refresh stops after clearing the widgets.
			relationship = MRelationship.instance().get(getPerson1Id(), getPerson2Id());
			
			// Keep the persons in the order in which the relationship stores them
			if (relationship != null && Util.compare(getPerson1Id(), relationship.getPerson1Id()) != 0) {
				// Example: the panels hold 7 and 3, but the stored relationship has person1Id 3,
				// so the panels are swapped and person 1 shows 3; the parent/child birth-date
				// checks and the address columns then match the record.
				Integer oid = vwPerson1.getObjectID();
				vwPerson1.setObjectID(vwPerson2.getObjectID());
				vwPerson2.setObjectID(oid);
			}
		} else
			relationship = null;
		p.worked(1);
		vwPerson1.load(p);
		p.worked(1);
		vwPerson2.load(p);
		p.worked(1);
		// Runs after the panels are loaded and possibly swapped, so each address list is fetched
		// for the person its column shows.
		loadAddresses(true, true);
		p.worked(1);
		
		// Parent and spouse types have their own radio buttons, so they are
		// taken out of the list shown in the 'other' combo
		relTypes = MRelationshipType.listRelationshipTypes();
		p.worked(1);
		// The loop walks backwards so that remove(i) never shifts entries it has yet to visit;
		// base type 0 gives the parent ID and 1 the spouse ID, and the loop stops as soon as both
		// IDs are set.
		for (int i = relTypes.size() - 1; i >= 0; i--)
			if (relTypes.get(i).getBaseType().intValue() == 0) {
				parentRelId = relTypes.get(i).getId();
				relTypes.remove(i);
				if (parentRelId != null && spouseRelId != null)
					break;
			} else if (relTypes.get(i).getBaseType().intValue() == 1) {
				spouseRelId = relTypes.get(i).getId();
				relTypes.remove(i);
				if (parentRelId != null && spouseRelId != null)
					break;				
			}
		p.worked(1);
		p.done();
	}

	/** Load addresses of persons
	 */
	private void loadAddresses(boolean person1, boolean person2) throws SQLException {
		// Reloads only the lists that are flagged, and gives an empty list to a person without an
		// ID; the merged rows are then rebuilt from both current lists, so a list that was not
		// reloaded still contributes.
		if (person1)
			if (vwPerson1.getObjectID() != null)
				person1Addresses = MPersonSwt.getPersonAddresses(vwPerson1.getObjectID());
			else 
				person1Addresses = new ArrayList<DomPersonAddress>();
		if (person2)
			if (vwPerson2.getObjectID() != null)
				person2Addresses = MPersonSwt.getPersonAddresses(vwPerson2.getObjectID());
			else
				person2Addresses = new ArrayList<DomPersonAddress>();
		if (person1 || person2) {
			// First we compile new collection from person1Addresses
			personsAddresses = new ArrayList<DomPersonAddress>();
			// Rows start as person 1's addresses, in their order.
			personsAddresses.addAll(person1Addresses);
			// Then we go through person2Addresses, and for each address we either:
			// - Copy the ID to the matching address of person 1 - if a match is found
			// - Add in personsAddresses cache 
			for (DomPersonAddress a : person2Addresses) {
				// Example: person 1 has A and B, person 2 has B and C; the rows become A, B, C,
				// and person 1's B entry takes the ID of person 2's B.
				boolean contains = false;
				for (DomPersonAddress b : person1Addresses)
					if (b.getAddress().equals(a.getAddress())) {
						b.setId(a.getId());
						contains = true;
						break;
					}
				// An address found only with person 2 is appended after person 1's rows.
				if (!contains)
					personsAddresses.add(a);
			}
		}
	}
	
	/** Refresh data on the view
	 */
	@Override
	public void refresh() {
		// Set components checked or unchecked, based on rel. type.
		rdbParent.setSelection(false);
		rdbChild.setSelection(false);
		rdbSpouse.setSelection(false);
		rdbOther.setSelection(false);
		// The combo selection is cleared before its source is replaced, so a type from an earlier
		// relationship does not stay selected.
		vwrRelTypes.setSelectedObject(null);
		vwrRelTypes.setSource(relTypes);
		// Rebinds the table to the merged list that loadAddresses rebuilt.
		vwrPersonsAddresses.setSource(personsAddresses);
		vwPerson1.refresh();
		vwPerson2.refresh();
		// With no relationship, the radios stay cleared, and the comment and description keep
		// their earlier text.
		if (relationship == null) return;
		Integer type = relationship.getTypeId();

		// The parent type shows as Parent when person 1 was born before person 2 and as Child
		// otherwise; for example, born 1950 versus 1980 selects Parent.
		if (type != null && type.equals(parentRelId)) {
			DomPerson p1 = vwPerson1.getPerson();
			DomPerson p2 = vwPerson2.getPerson();
			if (p1.getBirthDate().before(p2.getBirthDate()))
				rdbParent.setSelection(true);
			else
				rdbChild.setSelection(true);	
		} else if (type != null && type.equals(spouseRelId))
			rdbSpouse.setSelection(true);
		else if (type != null) {
			// Any other non-null type selects Other and picks that type in the combo by ID; a null
			// type leaves every radio off.
			rdbOther.setSelection(true);
			vwrRelTypes.setSelectedObject(relationship.getTypeId());
		}
		txtComment.setText(Util.d(relationship.getComment()));
		// The description is built through collect, so this also writes the current widget state
		// back into the relationship.
		generateRelDescription();
		cmbOther.setEnabled(rdbOther.getSelection());
	}
	
	/** Save the relationship and the addresses of both persons,
	 *  or end the relationship when no type is set
	 */
	@Override
	public boolean save(IProgressMonitor p) throws SQLException {
		// Three units: relationship, person 1 addresses, person 2 addresses.
		p.beginTask(Resources.getMsgString("Save.Saving"), 3);
		Integer p1 = relationship.getPerson1Id();
		Integer p2 = relationship.getPerson2Id();
		// Without both person IDs nothing is written.
		if (p1 == null || p2 == null)
			p.worked(3);
		else
			if (relationship.getTypeId() != null) {
				// The person IDs come from the relationship, set by collect, and not from the
				// panels.
				MRelationship.instance().set(relationship);
				p.worked(1);
				MPersonSwt.setPersonAddresses(p1, person1Addresses);
				p.worked(1);
				MPersonSwt.setPersonAddresses(p2, person2Addresses);
				p.worked(1);
			} else
				if (MRelationship.instance().get(p1, p2) != null) {
					MRelationship.instance().end(p1, p2);
					p.worked(3);
				}
				else
					p.worked(3);
		p.done();
		return true;
	}

	/** Collect data from view
	 */
	@Override
	public boolean collect() {
		// Creates the target object so that the setters below always have one.
		if (relationship == null)
			relationship = new DomRelationship();
		// In quiet mode the panels' own collect is skipped and only their current IDs are read, so
		// building a description raises no panel dialogs.
		if (!skipSetFocus && !vwPerson1.collect()) return false;
		// A missing person fails the check; the dialog and focus change happen only in interactive
		// mode.
		if (vwPerson1.getObjectID() == null) {
			if (!skipSetFocus) {
				GuiUtil.informationDialog(getShell(),
						"Err.VRelationship.Person1");
				vwPerson1.setFocus();
			}
			return false;
		} else
			relationship.setPerson1Id(vwPerson1.getObjectID());
		if (!skipSetFocus && !vwPerson2.collect()) return false;
		if (vwPerson2.getObjectID() == null) {
			if (!skipSetFocus) {
				GuiUtil.informationDialog(getShell(),
						"Err.VRelationship.Person2");
				vwPerson2.setFocus();
			}
			return false;
		} else
			relationship.setPerson2Id(vwPerson2.getObjectID());
		
		DomPerson person1 = vwPerson1.getPerson();
		DomPerson person2 = vwPerson2.getPerson();
		// The same-person check applies only in interactive mode; in quiet mode the code goes on
		// to the type checks.
		if (person1.equals(person2) && !skipSetFocus) {
			GuiUtil.informationDialog(getShell(), 
					"Err.VRelationship.SamePerson");
			vwPerson2.setFocus();
			return false;
		}
		
		// Validate relationship to be (or not to be)
		if (rdbParent.getSelection()) {
			relationship.setTypeId(parentRelId);
			if (!person1.getBirthDate().before(person2.getBirthDate()) && !skipSetFocus) {
				GuiUtil.informationDialog(getShell(), "Err.VRelationship.CannotBeParent",
					person1, person2);
				rdbParent.setFocus();
				rdbParent.setSelection(false);
				return false;
			}
		} else if (rdbChild.getSelection()) {
			relationship.setTypeId(parentRelId);
			if (!person1.getBirthDate().after(person2.getBirthDate()) && !skipSetFocus) {
				GuiUtil.informationDialog(getShell(), "Err.VRelationship.CannotBeChild",
					person1, person2);
				rdbChild.setFocus();
				rdbChild.setSelection(false);
				return false;
			}
		} else if (rdbSpouse.getSelection()) {
			// Falls back to -1 when load found no spouse type.
			relationship.setTypeId(spouseRelId != null ? spouseRelId : -1);
		} else if (rdbOther.getSelection()) {
			// Other is valid only with a combo selection; its ID becomes the type.
			if (vwrRelTypes.getSelectedObject() == null) {
				if (!skipSetFocus) {
					GuiUtil.informationDialog(getShell(), "Err.VRelationship.Relationship");
					cmbOther.setFocus();
				}
				return false;
			}
			relationship.setTypeId(vwrRelTypes.getSelectedObjectID());
		} else {
			// No radio selected means no type, so collect fails.
			if (!skipSetFocus) {
				GuiUtil.informationDialog(getShell(), "Err.VRelationship.Relationship");
				rdbParent.setFocus();
				rdbParent.setSelection(false);
			}
			return false;
		}
		// The comment is stored through Util.c; refresh reads it back through Util.d.
		relationship.setComment(Util.c(txtComment.getText()));
		return true;
	}
	
	/** Update the addresses in the tables, when one of the persons is changed. */
	private void updateAddresses(int personIndex) {
		// Load the addresses of the person who changed
		updAddrPersonIndex = personIndex;
		// The index is kept in a field so the anonymous runnable can read it: 1 reloads only
		// person 1's list and 2 only person 2's, while the merged rows use both.
		Operation.run(getShell(), true, 
			new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor p) throws InvocationTargetException,
						InterruptedException {
					// -1 is the unknown-total value of IProgressMonitor, giving an indeterminate
					// progress bar.
					p.beginTask(Resources.getMsgString("Load.Loading"), -1);
					try {
						loadAddresses(updAddrPersonIndex == 1, updAddrPersonIndex == 2);
						p.done();
					} catch (SQLException ex) {
						p.done();
						SwtExceptionHandler.instance().Ex(ex, logger,
								Resources.getErrString("Load"));
					}
				}
			});
		// Rebinds the table to the merged list rebuilt by loadAddresses.
		vwrPersonsAddresses.setSource(personsAddresses);
	}

	// Interactive events - data entry
	
	/** Handle widget selected
	 */
	@Override
	public void widgetSelected(SelectionEvent e) {
		// Any radio or combo selection rebuilds the description; the switch button swaps the
		// persons.
		Object source = e.getSource();
		// FIXME Either here or everywhere - the field 'relationship' shall be updated !!
		if (rdbParent == source ||
			rdbChild == source ||
			rdbSpouse == source ||
			rdbOther == source ||
			cmbOther == source ) 
			generateRelDescription();
		if (btnSwitchPersons == e.getSource())
			switchPersons();
		// After every selection event, including a switch, the combo's enabled state follows the
		// Other radio.
		cmbOther.setEnabled(rdbOther.getSelection());
	}

	/** Default handling for widget selected
	 */
	@Override
	public void widgetDefaultSelected(SelectionEvent e) {}

	/** Update the description and the addresses when either person changes
	 */
	@Override
	public void businessObjectManaged(BusinessObjectManagedEvent<DomPerson> e) {
		// The event source decides which person changed; the description is rebuilt and only that
		// person's address list is reloaded.
		if (vwPerson1 == e.getSource()) {
			generateRelDescription();
			updateAddresses(1);
		}
		if (vwPerson2 == e.getSource()) {
			generateRelDescription();
			updateAddresses(2);
		}
	}

	/** Initialize controls
	 */
	@Override
	protected void initControls() {
		// Create the components
		grpPerson1 = new Group(this, SWT.NONE);
		grpPerson1.setText(Resources.getString("VRelationship.grpPerson1"));
		grpPerson1.setLayout(new FillLayout());
		GuiUtil.displayAsMandatory(grpPerson1);

		// Registering here routes this panel's events to businessObjectManaged.
		vwPerson1 =	new VPersonData(grpPerson1);
		vwPerson1.addBusinessObjectListener(this);
		
		cmpRelationship = new Composite(this, SWT.NONE);
		cmpRelationship.setLayout(new GridLayout(1, false));
		Group grpRelationship = new Group(cmpRelationship, SWT.NONE);
		grpRelationship.setText(Resources.getString("VRelationship.grpRelationship"));
		grpRelationship.setLayoutData(new GridData(GridData.FILL_BOTH));
		grpRelationship.setLayout(new GridLayout(1, false));
		GuiUtil.displayAsMandatory(grpRelationship);
		// The four radios share one group, so SWT lets only one of them be selected at a time.
		rdbParent = new Button(grpRelationship, SWT.RADIO);
		rdbParent.setText(Resources.getString("VRelationship.btnParent"));
		rdbParent.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		rdbParent.addSelectionListener(this);
		rdbChild = new Button(grpRelationship, SWT.RADIO);
		rdbChild.setText(Resources.getString("VRelationship.btnChild"));
		rdbChild.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		rdbChild.addSelectionListener(this);
		rdbSpouse = new Button(grpRelationship, SWT.RADIO);
		rdbSpouse.setText(Resources.getString("VRelationship.btnSpouse"));
		rdbSpouse.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		rdbSpouse.addSelectionListener(this);
		rdbOther =	new Button(grpRelationship, SWT.RADIO);
		rdbOther.setText(Resources.getString("VRelationship.btnOther"));
		rdbOther.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		rdbOther.addSelectionListener(this);
		// The combo is read-only and starts disabled until Other is chosen.
		cmbOther = new Combo(grpRelationship, SWT.BORDER | SWT.READ_ONLY);
		cmbOther.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cmbOther.addSelectionListener(this);
		cmbOther.setEnabled(false);
		vwrRelTypes = new DomComboViewer<DomRelationshipType>(cmbOther);
		btnSwitchPersons = new Button(cmpRelationship, SWT.PUSH);
		btnSwitchPersons.setText(Resources.getString("VRelationship.btnSwitchPersons"));
		btnSwitchPersons.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
		btnSwitchPersons.addSelectionListener(this);

		grpPerson2 = new Group(this, SWT.NONE);
		grpPerson2.setText(Resources.getString("VRelationship.grpPerson2"));
		grpPerson2.setLayout(new FillLayout());
		GuiUtil.displayAsMandatory(grpPerson2);
		vwPerson2 = new VPersonData(grpPerson2);
		vwPerson2.addBusinessObjectListener(this);

		// Starts with the same "..." placeholder that generateRelDescription uses.
		lblRelationship = new Label(this, SWT.BORDER);
		lblRelationship.setText("...");
		
		grpAddresses = new Group(this, SWT.NONE);
		grpAddresses.setText(Resources.getString("VRelationship.grpAddresses"));
		grpAddresses.setLayout(new GridLayout(2, false));
		// Single selection matters because the checkbox editors act on the viewer's one selected
		// object.
		tblAddresses = new TableEx(grpAddresses, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.SINGLE);
		tblAddresses.setHeaderVisible(true);
		tblAddresses.setLinesVisible(true);
		tblAddresses.setLayoutData(new GridData(GridData.FILL_BOTH));
		TableColumn colAddress = new TableColumn(tblAddresses.getTable(), SWT.CENTER);
		colAddress.setText(Resources.getString("VRelationship.colAddress"));
		colAddress.pack();
		TableColumn colPerson1 = new TableColumn(tblAddresses.getTable(), SWT.CENTER);
		colPerson1.setText(Resources.getString("VRelationship.colPerson1"));
		colPerson1.pack();
		TableColumn colPerson2 = new TableColumn(tblAddresses.getTable(), SWT.CENTER);
		colPerson2.setText(Resources.getString("VRelationship.colPerson2"));
		colPerson2.pack();
		tblAddresses.setColMaxWidths(100, 40, 40);
		tblAddresses.setFixedSizeColumns(false, true, true);
		vwrPersonsAddresses = new DomTableViewer<DomPersonAddress>(
				tblAddresses.getTable(), createAddressesLabelProvider());
		// Column 0 (the address) has no editor.
		CellEditor[] addressesCellEditors = new CellEditor[3];
		addressesCellEditors[0] = null;
		// doGetValue reports whether the selected row is in person 1's list; doSetValue ignores
		// the value it is given and toggles membership (present is removed, absent is added), then
		// redraws so the label provider repaints the check image.
		addressesCellEditors[1] = new CheckboxCellEditor(tblAddresses.getTable()) {
			@Override
			protected Object doGetValue() {
				return person1Addresses.contains(vwrPersonsAddresses.getSelectedObject());
			}

			@Override
			protected void doSetValue(Object value) {
				if ((Boolean)doGetValue()) // True, so it will change to false
					person1Addresses.remove(vwrPersonsAddresses.getSelectedObject());
				else
					person1Addresses.add((DomPersonAddress) vwrPersonsAddresses.getSelectedObject());
				tblAddresses.redraw();
			}
		};
		// Same toggle as column 1, but for person 2's list.
		addressesCellEditors[2] = new CheckboxCellEditor(tblAddresses.getTable()) {
			@Override
			protected Object doGetValue() {
				return person2Addresses.contains(vwrPersonsAddresses.getSelectedObject());
			}

			@Override
			protected void doSetValue(Object value) {
				if ((Boolean)doGetValue()) // True, so it will change to false
					person2Addresses.remove(vwrPersonsAddresses.getSelectedObject());
				else
					person2Addresses.add((DomPersonAddress) vwrPersonsAddresses.getSelectedObject());
				tblAddresses.redraw();
			}
		
		};
		TableViewer vwr = (TableViewer) vwrPersonsAddresses.getViewer();
		// The property names pair with the editors by position: address, person 1, person 2.
		vwr.setColumnProperties(new String[] {"address_id", "belongs_to_1", "belongs_to_2"});
		vwr.setCellEditors(addressesCellEditors);
		// FIXME Implement Modification Listener for cell editor
		
		grpComment = new Group(this, SWT.NONE);
		grpComment.setText(Resources.getString("VRelationship.grpComment"));
		grpComment.setLayout(new GridLayout(2, false));
		txtComment = new Text(grpComment, SWT.BORDER);
		txtComment.setLayoutData(new GridData(GridData.FILL_BOTH));
		txtComment.setTextLimit(240);
		
		setupLayout();
	}
	
	/** Create label provider for DomTableViewer.
	 */
	private DomLabelProvider<DomPersonAddress> createAddressesLabelProvider() {
		// Column 0 shows the address text; columns 1 and 2 show a check image when the row is in
		// that person's list, and are blank otherwise.
		return new DomLabelProvider<DomPersonAddress>() {

			@Override
			public Image getColumnImage(Object element, int columnIndex) {
				if (element == null || columnIndex == 0) return null; // No image for address itself
				DomPersonAddress a = (DomPersonAddress) element;
				if (columnIndex == 1)
					return person1Addresses.contains(a) ?
							ImageFactory.getImage(ImageFactory.ImageCollection.CHECK) : null;
				if (columnIndex == 2)
					return person2Addresses.contains(a) ?
							ImageFactory.getImage(ImageFactory.ImageCollection.CHECK) : null;
				return null;
			}

			@Override
			public String getColumnText(Object element, int columnIndex) {
				if (columnIndex != 0 || element == null) return "";
				return ((DomPersonAddress)element).getAddress().toString();
			}
		};
	}

	/** Set layout on controls
	 */
	private void setupLayout() {
		// A FormLayout is set only when the composite has no layout yet.
		if (getLayout() == null) 
			setLayout(new FormLayout());
		
		FormData formData = null;
		// Person1
		formData = new FormData();
		// Top half: person 1 spans 0–40% of the width, the relationship group runs to 60%, and
		// person 2 takes the rest, all down to 50% of the height.
		formData.top = new FormAttachment(0, 0);
		formData.left = new FormAttachment(0, 10);
		formData.right = new FormAttachment(40, 0);
		formData.bottom = new FormAttachment(50, 0);
		grpPerson1.setLayoutData(formData);

		// Relationship
		formData = new FormData();
		formData.top = new FormAttachment(0, 0);
		formData.left = new FormAttachment(grpPerson1, 10);
		formData.right = new FormAttachment(60, 0);
		formData.bottom = new FormAttachment(50, 0);
		cmpRelationship.setLayoutData(formData);
		
		// Person2
		formData = new FormData();
		formData.top = new FormAttachment(0, 0);
		formData.left = new FormAttachment(cmpRelationship, 10);
		formData.right = new FormAttachment(100, 0);
		formData.bottom = new FormAttachment(50, 0);
		grpPerson2.setLayoutData(formData);
		
		// Relationship description
		formData = new FormData();
		// The description label sits below person 1 and reaches down to 60% of the height.
		formData.top = new FormAttachment(grpPerson1, 10);
		formData.left = new FormAttachment(0, 10);
		formData.right = new FormAttachment(100, 0);
		formData.bottom = new FormAttachment(60, 0);
		lblRelationship.setLayoutData(formData);
		
		// Table for addresses
		formData = new FormData();
		// Addresses take the left half down to the bottom, and the comment takes the right half.
		formData.top = new FormAttachment(lblRelationship, 10);
		formData.left = new FormAttachment(0, 10);
		formData.right = new FormAttachment(50, 0);
		formData.bottom = new FormAttachment(100, 0);
		grpAddresses.setLayoutData(formData);
		
		// Comment
		formData = new FormData();
		formData.top = new FormAttachment(lblRelationship, 10);
		formData.left = new FormAttachment(grpAddresses, 10);
		formData.right = new FormAttachment(100, 0);
		formData.bottom = new FormAttachment(100, 0);
		grpComment.setLayoutData(formData);
	}
	
	/**
	 * The same text the label starts with in initControls.
	 */
	private static final String INDETERMINABLE_RELATIONSHIP_DESCRIPTION = "...";
	/**
	 * Sets skipSetFocus so that collect runs without dialogs, focus changes or panel collects, and
	 * resets it on both paths. The placeholder is shown when collect fails or Other has no combo
	 * type; collect also updates the relationship fields as it runs.
	 */
	private void generateRelDescription() {
		// Generate text like "Isik XXX YYY on isiku AAA BBB <relationship>"
		skipSetFocus = true;
		if (!collect() || (rdbOther.getSelection() && vwrRelTypes.getSelectedObject() == null)) {
			lblRelationship.setText(INDETERMINABLE_RELATIONSHIP_DESCRIPTION);
			skipSetFocus = false;
			return;
		}
		skipSetFocus = false;
		// Joins person 1's first and last name, person 2's first and last name, and the
		// lower-cased label of the chosen radio, or the combo text for Other.
		StringBuilder sb = new StringBuilder("Isik ");
		sb.append(vwPerson1.getPerson().getFirstName()).append(" ").append(vwPerson1.getPerson().getLastName())
			.append(" on isiku ").append(vwPerson2.getPerson().getFirstName()).append(" ").append(vwPerson2.getPerson().getLastName())
			.append(" ");
		if (rdbParent.getSelection())
			sb.append(rdbParent.getText().toLowerCase());
		else if (rdbChild.getSelection())
			sb.append(rdbChild.getText().toLowerCase());
		else if (rdbSpouse.getSelection())
			sb.append(rdbSpouse.getText().toLowerCase());
		else if (rdbOther.getSelection())
			sb.append(cmbOther.getText().toLowerCase());
		lblRelationship.setText(sb.toString());
	}

	/** Switch persons on the form */
	private void switchPersons() {
		// Swaps the person objects between the panels.
		DomPerson person = vwPerson1.getPerson();
		vwPerson1.setPerson(vwPerson2.getPerson());
		vwPerson2.setPerson(person);
		
		// Switch in relationship
		if (rdbChild.getSelection()) {
			rdbChild.setSelection(false);
			rdbParent.setSelection(true);
		} else if (rdbParent.getSelection()) {
			rdbChild.setSelection(true);
			rdbParent.setSelection(false);
		} else if (!rdbSpouse.getSelection()) {
			// Otherwise reload the relationship for the switched persons
			Operation.run(getShell(), true, 
				new IRunnableWithProgress() {
					@Override
					public void run(IProgressMonitor p) throws InvocationTargetException,
							InterruptedException {
						try {
							p.beginTask(Resources.getMsgString("Load.Loading"), -1);
							relationship = MRelationship.instance().get(VRelationship.this.getPerson1Id(),
								VRelationship.this.getPerson2Id());
							p.done();
						} catch (SQLException ex) {
							p.done();
							// The session is rolled back before the error is handled.
							Session.rollback();
							SwtExceptionHandler.instance().Ex(ex, logger,
									Resources.getErrString("Load"));
						}
					}
				});
			refresh();
		}
		// Persons in tables
		List<DomPersonAddress> t = person1Addresses;
		person1Addresses = person2Addresses;
		person2Addresses = t;
		vwrPersonsAddresses.setSource(personsAddresses);
		// Rebuilt last, once the persons, radios and lists all reflect the swap.
		generateRelDescription();
	}
	
}
