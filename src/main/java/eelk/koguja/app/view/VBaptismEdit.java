package eelk.koguja.app.view;

import eelk.koguja.app.gui.TableEx;
import eelk.koguja.app.util.util.GuiUtil;
import eelk.koguja.app.viewer.DomLabelProvider;
import eelk.koguja.app.viewer.DomTableViewer;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.dao.MBaptism;
import eelk.koguja.lib.dao.MRelationship;
import eelk.koguja.lib.events.BusinessObjectManagedEvent;
import eelk.koguja.lib.events.IBusinessObjectManagedListener;
import eelk.koguja.lib.model.DomBaptism;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomRelationship;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.Util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Baptism edit control.
 * Consists of following controls:
 * - VEventCommon	 	Event sheet common data
 * - grpBaptized 			Group for entering Baptized person's data
 *   - vwBaptized			Select/register baptized person
 * - grpGodParents			Group containing controls for managing god parents
 *   - vwrGodParents		Table viewer containing god parents
 *   - vwGodParent			Select god parent to add to the Table viewer list
 * - grpBaptism				Controls for Baptism-specific data
 *   - chkIsGodFather		Is baptized person godparent
 * @see {@link DomBaptism}
 * @see {@link DomPerson}
 */
public class VBaptismEdit extends VEdit implements
		IBusinessObjectManagedListener<DomPerson>,
		ISelectionChangedListener
{
	 /**
	  * Baptism in edit.
	  * @see #load(IProgressMonitor)
	  */
	private DomBaptism 			baptism;
	/**
	 * Baptism loaded from database this object is based on.
	 * Used to compare if anything has changed (see {@link #hasChanged()})
	 * @see #load(IProgressMonitor)
	 */
	private DomBaptism			loadedBaptism;
	/**
	 * Set to false on load.
	 * Set on collect if data relevant for commenting has changed.
	 * Used to inform {@link VEditDialog} that 'desired comment' shall be asked
	 * before saving, if set.
	 * @see #askCommentOnSave()
	 */
	private boolean 			askCommentOnSave = true;
	/**
	 * Used to store information whether 'desired comment' shall be asked
	 * on save, even if {@link #hasChanged()} returns false.
	 * Is true if god parents have been changed.
	 */
	private boolean				godparentsManaged = false;

	/**
	 * List of god parents to store in db ({@link #save(IProgressMonitor)}).
	 * Initialized in {@link #load(IProgressMonitor)}.
	 * Managed through {@link VBaptismEdit#vwrGodParents}.
	 */
	private List<DomPerson>		lstGodParents;

	/**
	 * Table viewer for list of god parents.
	 * This viewer is managed through {@link #vwGodParent} control events.
	 */
	private DomTableViewer<DomPerson> 	vwrGodParents;
	/**
	 * Edit control for common Event sheet data.
	 */
	private VEventCommon		vwEventCommon;
	/**
	 * Container for Baptism specific controls.
	 */
	private Composite			cmpBaptism;
	/**
	 * Baptized person selection and info control.
	 */
	private VPersonData				vwBaptized;
	/**
	 * Used to select person who is godparent.
	 * If 'Entered' event is informed on this control, person
	 * is added to list of god parents and {@link #vwrGodParents}.
	 */
	private VPersonData				vwGodParent;
	/**
	 * Indicates if baptized is godparent.
	 */
	private Button				chkIsGodFather;

	/**
	 * Constructs Baptism edit control.
	 * @param parent Parent composite for Baptism edit control.
	 */
	public VBaptismEdit(Composite parent) {
		this(parent, SWT.NONE);
	}

	/**
	 * Constructs Baptism edit control.
	 * @param parent Parent composite for Baptism edit control.
	 */
	public VBaptismEdit(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * Returns Baptism which is in edit.
	 * @see #baptism
	 * @see #collect()
	 * @see #load(IProgressMonitor)
	 */
	public DomBaptism getBaptism() {
		return baptism;
	};

	/**
	 * Sets person initially selected as baptized person.
	 *
	 * @param id Identifier of person to be preselected.
	 */
	public void setBaptizedPersonId(Integer id) {
		vwBaptized.setObjectID(id);
	}

	/**
	 * @see #askCommentOnSave
	 * @see #godparentsManaged
	 */
	public boolean askCommentOnSave() {
		return askCommentOnSave || godparentsManaged;
	}

	@Override
	public void load(IProgressMonitor p) throws SQLException, ObjectNotFound {
		// In add mode there is no loadedBaptism, since one is only built from a record read from
		// the database.
		p.beginTask(Resources.getMsgString("Load.Loading"), 7);

		// The mode follows from getObjectID(): null means a new baptism is added, otherwise an
		// existing one is updated.
		setMode(getObjectID() == null ? ISave.SaveMode.SaveAdd : ISave.SaveMode.SaveUpdate);
		if (getObjectID() != null) // Modify mode - load existing
		{
			setMode(ISave.SaveMode.SaveUpdate);
			vwEventCommon.setMode(ISave.SaveMode.SaveUpdate);
			baptism = MBaptism.instance().get(getObjectID());
			// A separate DomBaptism instance built from the loaded one, so hasChanged() can
			// compare the edited baptism against it.
			loadedBaptism = new DomBaptism(baptism);
			vwEventCommon.setEvent(getBaptism());
			vwBaptized.setPerson(getBaptism().getPersonId(),
								 getBaptism().getPersonFirstName(),
								 getBaptism().getPersonLastName(),
								 getBaptism().getPersonBirthDate(),
								 getBaptism().getPersonCode());
			lstGodParents = MBaptism.instance().getGodParents(getObjectID());
			vwEventCommon.setParticipants(MBaptism.instance().getParticipants(getObjectID()));
		} else {
			setMode(ISave.SaveMode.SaveAdd);
			vwEventCommon.setMode(ISave.SaveMode.SaveAdd);
			lstGodParents = new ArrayList<DomPerson>();
			vwEventCommon.setParticipants(new ArrayList<>());
			baptism = new DomBaptism();
			// A new baptism gets the next document number for the session's current congregation.
			baptism.setDocNr(MBaptism.getNextDocNr(Session.congregation().getId()));
			vwEventCommon.setEvent(baptism);
		}
		p.worked(1);

		vwEventCommon.load(p);
		vwBaptized.load(p);
		p.worked(1);
		// Loading the form's fields must not count as a user change, so the comment flag is
		// cleared after all values are set.
		askCommentOnSave = false;

		p.done();
	}

	@Override
	public void refresh() {
		vwEventCommon.refresh();
		vwBaptized.refresh();
		// refresh can run before load, while baptism is still null; the god parents viewer is left
		// untouched until then.
		if(baptism == null)
			return; // Data is not ready yet
		vwrGodParents.setSource(lstGodParents);
		// A null isGodFather leaves the checkbox as it is.
		if(baptism.isGodFather() != null)
			chkIsGodFather.setSelection(baptism.isGodFather());
	}

	/**
	 * Checks whether Baptism has changed from load. If yes, it is dirty.
	 * Used by {@link VEditDialog} to see whether dialog can be safely closed
	 * without user being asked.
	 * @return True if Baptism is dirty.
	 */
	public boolean hasChanged() {
		return !loadedBaptism.hasEqualFields(baptism) || godparentsManaged;
	}

	@Override
	public boolean save(IProgressMonitor p) throws SQLException {
		// One unit per fixed step and one per god parent; for example, 2 god parents give 3 + 2 =
		// 5 units.
		p.beginTask(Resources.getMsgString("Save.Saving"), 3 + lstGodParents.size());
		if(getMode().equals(ISave.SaveMode.SaveAdd))
		{
			// create runs before participants and god parents are stored, because those calls need
			// the new object ID it returns.
			setObjectID(MBaptism.instance().create(baptism));
		}
		else if(getMode().equals(ISave.SaveMode.SaveUpdate))
		{
			MBaptism.instance().modify(baptism);
		}
		p.worked(1);

		MBaptism.instance().setParticipants(getObjectID(), vwEventCommon.getParticipants());
		p.worked(1);

		// The stored god parent list is replaced by lstGodParents as a whole, so removals in the
		// viewer also reach the database.
		MBaptism.instance().setGodParents(getObjectID(), lstGodParents);
		p.worked(1);
		/**
		 * Now, create god parent relationship for each god parent if it does not exist.
		 */
		for (DomPerson godParent : lstGodParents) {
			// No relationship is made when the baptized person is listed as their own god parent.
			if(getBaptism().getPersonId() != godParent.getId())
			{
				// The baptized person's relationships are read again for each god parent.
				List<DomRelationship> rels = MRelationship.listMyRelationships(getBaptism().getPersonId());
				boolean createGodParentRS = true;
				for (DomRelationship relationship : rels) {
					// 4: god parent relationship type
					if(relationship.getTypeId() == 4 &&
						(
							(Objects.equals(relationship.getPerson1Id(), getBaptism().getPersonId()) && relationship.getPerson2Id() == godParent.getId())
						  ||(Objects.equals(relationship.getPerson2Id(), getBaptism().getPersonId()) && relationship.getPerson1Id() == godParent.getId())
						)
					   )
					{
						createGodParentRS = false;
						break;
					}
				}
				// An existing type-4 relationship between the two people, in either direction,
				// suppresses creation. A new one has the god parent as person1 and the baptized
				// person as person2, starting on the event date.
				if(createGodParentRS)
				{
					DomRelationship r = new DomRelationship();
					r.setPerson1Id(godParent.getId());
					r.setPerson2Id(getBaptism().getPersonId());
					r.setTypeId(4);
					r.setStartDate(getBaptism().getEventDate());
					MRelationship.instance().set(r);
				}
			}
			p.worked(1);
		}
		p.done();

		// We return true if Baptism is now in database, false otherwise
		if(objectID >= 0)
			setMode(ISave.SaveMode.SaveUpdate);
		return objectID >=0;
	}

	@Override
	public boolean collect() {
		// Baptism is created here since collect may be called even if
		// nothing has been loaded (i.e. new baptism was requested)

		if (baptism == null) {
			baptism = new DomBaptism();
			vwEventCommon.setEvent(baptism);
		}
		// Each collect step can stop the whole collect; later steps do not run once one fails.
		if (!vwEventCommon.collect()) return false;
		if (!collectBaptizedData()) return false;

		// collect Baptism data

		if (!collectBaptismData()) return false;

		// The flag is only ever ORed here, so a change noticed by an earlier step is never lost.
		askCommentOnSave |= vwEventCommon.askCommentOnSave();
		// A new baptism never asks for a comment because of field changes. godparentsManaged can
		// still make askCommentOnSave() true.
		if (getMode() == ISave.SaveMode.SaveAdd)
			askCommentOnSave = false;

		return true;
	}

	/**
	 * Collects god parents.
	 */
	@Override
	public void businessObjectManaged(BusinessObjectManagedEvent<DomPerson> e) {
		// Only events from the god parent selector change the list.
		if(vwGodParent == e.getSource())
			manageGodParents(e);
	}

	/**
	 * If changed in god parents viewer,
	 * set selection of god parent person selection control.
	 */
	@Override
	public void selectionChanged(SelectionChangedEvent e) {
		if(vwrGodParents.getViewer() == e.getSource())
		{
			// Selecting a row in the table loads that person into the god parent selector.
			vwGodParent.setPerson(vwrGodParents.getSelectedObject());
		}
	}

	/**
	 * Manages god parents events:
	 * If entered new god parent, adds it
	 * If deleted god parent, removes it
	 *
	 * @param e Managed event which occured.
	 */
	protected void manageGodParents(BusinessObjectManagedEvent<DomPerson> e) {
		// Set before the switch, so any event marks the god parents as changed, even a duplicate
		// add or type 4.
		godparentsManaged = true;
		boolean setSource = false;

		DomPerson person = e.getBusinessObject();
		switch(e.getEventType())
		{
		case 1:
			// A person already in the list is not added twice; setSource stays false and the
			// viewer is not reset.
			if(!lstGodParents.contains(e.getBusinessObject()))
				setSource = lstGodParents.add(e.getBusinessObject());
			break;
		case 2:
			setSource = lstGodParents.remove(e.getBusinessObject());
			// A removed person must not be reselected, so the selection is taken from the viewer
			// as it is after removal.
			person = null;
			break;
		case 4:
			// Event type 4 leaves the list, viewer and selector untouched.
			return;
		default:
			break;
		}
		if(setSource)
			vwrGodParents.setSource(lstGodParents);

		if(person != null)
			vwrGodParents.setSelectedObject(person.getId());
		// The selector always ends up showing whatever row the viewer now has selected, or its
		// empty selection.
		vwGodParent.setPerson(vwrGodParents.getSelectedObject());
	}


	// Collect functions. Return false if unable to collect data due to user errors


	/**
	 * Collects data about Baptisted person.
	 *
	 * @return False if mandatory fields are missing.
	 */
	private boolean collectBaptizedData() {
		if (!vwBaptized.collect()) return false;

		// A baptized person is mandatory; without one the user is told and focus moves to the
		// selector.
		if (vwBaptized.getObjectID() == null) {
			GuiUtil.informationDialog(getShell(), "Err.VBaptismEdit.BaptizedPerson");
			vwBaptized.setFocus();
			return false;
		}
		// If we have changed baptizing person, ask for comment
		askCommentOnSave |= Util.compare(baptism.getPersonId(), vwBaptized.getObjectID()) != 0;
		baptism.setPersonId(vwBaptized.getObjectID());
		// Name, code and birth date are copied onto the baptism so they match the person chosen at
		// collect time.
		DomPerson person = vwBaptized.getPerson();
		baptism.setPersonFirstName(person.getFirstName());
		baptism.setPersonLastName(person.getLastName());
		baptism.setPersonCode(person.getCode());
		baptism.setPersonBirthDate(person.getBirthDate());

		/**
		 * Find out of Baptism already exists for person
		 * Ask user whether sure he wants to continue if it does
		 */
		if(getMode() == ISave.SaveMode.SaveAdd)
		{
			boolean baptismPreformed = false;
			try {
				baptismPreformed = MBaptism.getBaptismForPerson(baptism.getPersonId())!=null;
			} catch (SQLException ex) {
				// If the lookup fails, the person is treated as having no earlier baptism and no
				// confirmation is asked.
				baptismPreformed = false;
			}
			if(baptismPreformed)
				if(!GuiUtil.confirmationDialog(getShell(), "Err.VEventCommon.EventExists"))
					return false;
		}
		return true;
	}

	/**
	 * Collects Baptism-specific information from {@link #chkIsGodFather}.
	 *
	 * @return False if mandatory fields are missing.
	 */
	private boolean collectBaptismData() {
		// A changed godparent checkbox is one of the changes that make a comment be asked on save.
		askCommentOnSave |= Util.compare(baptism.isGodFather(),chkIsGodFather.getSelection()) != 0;
		baptism.setIsGodFather(chkIsGodFather.getSelection());
		return true;
	}

	/**
	 * GUI initialization functions
	 */

	@Override protected void initControls() {
		// Two columns of equal width. Children fill them in creation order, so cmpBaptism must be
		// created before vwEventCommon.
		setLayout(new GridLayout(2,true));	// Baptism data on left,
											// event common data (i.e. doc Nr, comment) on right

		cmpBaptism = new Composite(this, SWT.NONE);
		cmpBaptism.setLayoutData(new GridData(GridData.FILL_BOTH));
		cmpBaptism.setLayout(new GridLayout(1,true));

		initBaptizedControls();
		initGodParentsControls();
		initBaptismControls();

		vwEventCommon = new VEventCommon(this);
		vwEventCommon.setLayoutData(new GridData(GridData.FILL_BOTH));
		vwEventCommon.setEventType(0);
	}

	/**
	 * Initializes baptized person group controls.
	 * Initializes {@link #vwBaptized} control.
	 */
	private void initBaptizedControls() {
		Group grpBaptized = new Group(cmpBaptism, SWT.NONE);
		grpBaptized.setText(Resources.getString("VBaptismEdit.grpBabtized"));
		grpBaptized.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		grpBaptized.setLayout(new FillLayout());
		GuiUtil.displayAsMandatory(grpBaptized);

		vwBaptized = new VPersonData(grpBaptized);
	}

	/**
	 * Initializes god parents group controls.
	 * Initializes {@link #vwGodParent} and {@link #vwrGodParents} controls.
	 */
	private void initGodParentsControls() {
		Group grpGodParents = new Group(cmpBaptism, SWT.NONE);
		grpGodParents.setText(Resources.getString("VBaptismEdit.grpGodParents"));
		grpGodParents.setLayoutData(new GridData(GridData.FILL_BOTH));
		grpGodParents.setLayout(new GridLayout(1,true));

		vwGodParent = new VPersonData(grpGodParents,false,false,1);
		vwGodParent.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Entered and deleted events of the selector reach businessObjectManaged through this
		// listener.
		vwGodParent.addBusinessObjectListener(this);

		TableEx tblGodParents = new TableEx(grpGodParents, SWT.FULL_SELECTION | SWT.BORDER);
		tblGodParents.setHeaderVisible(true);
		tblGodParents.setLayoutData(new GridData(GridData.FILL_BOTH));
		tblGodParents.setLinesVisible(true);

		TableColumn colGodParentName = new TableColumn(tblGodParents.getTable(), SWT.NONE);
		colGodParentName.setText(Resources.getString("VBaptismEdit.colGodParentName"));

		vwrGodParents = new DomTableViewer<DomPerson>(tblGodParents.getTable(), getGodParentsLabelProvider());
		vwrGodParents.getViewer().addSelectionChangedListener(this);
		vwrGodParents.packColumns();
	}

	/**
	 * Initializes baptism group controls.
	 * Initializes {@link #chkIsGodFather} control.
	 */
	private void initBaptismControls() {
		Group grpBaptism = new Group(cmpBaptism, SWT.NONE);
		grpBaptism.setText(Resources.getString("VBaptismEdit.grpBaptism"));
		grpBaptism.setLayoutData(new GridData(GridData.FILL_BOTH));
		grpBaptism.setLayout(new RowLayout());

		chkIsGodFather = new Button(grpBaptism, SWT.CHECK);
		chkIsGodFather.setText(Resources.getString("VBaptismEdit.chkIsGodFather"));
		GuiUtil.displayAsMandatory(chkIsGodFather);
	}

	/**
	 * @return ITableLabelProvider which determines how god parents are displayed in {@link #vwrGodParents}.
	 */
	private ITableLabelProvider getGodParentsLabelProvider() {
		return new DomLabelProvider() {

			@Override
			public String getColumnText(Object element, int columnIndex) {

				if(element == null)
					return "";
				DomPerson person = (DomPerson) element;
				switch(columnIndex)
				{
				case 0:
					return person.toString();
				default:
					return "";
				}
			}

		};
	}
}
