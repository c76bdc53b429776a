package eelk.koguja.app.view;

import eelk.koguja.app.gui.TableEx;
import eelk.koguja.app.viewer.DomLabelProvider;
import eelk.koguja.app.viewer.DomTableViewer;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.Util;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Isiku valimise vaate alus: leitud isikute tabel, millest kasutaja valib
 * ühe. Alamklass laadib isikud ja annab need {@link #setPersons(List)}
 * kaudu; alamklassi juhtelemendid (otsingutingimused) tulevad tabeli kohale.
 */
public abstract class VAbstractSelectPerson extends View implements ILoad, SelectionListener {

	private DomTableViewer<DomPerson> vwrPersons;
	private DomPerson person;

	public VAbstractSelectPerson(Composite parent) {
		super(parent);
	}

	public VAbstractSelectPerson(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * Shows the persons to choose from (the selection is cleared).
	 */
	public void setPersons(List<DomPerson> persons) {
		vwrPersons.setSource(persons);
		person = null;
	}

	/**
	 * @return the selected person, or null
	 */
	public DomPerson getPerson() {
		return person;
	}

	/**
	 * @return id of the selected person, or null
	 */
	@Override
	public Integer getObjectID() {
		return person == null ? null : person.getId();
	}

	/**
	 * Selects the person with the given id among the shown persons.
	 */
	@Override
	public void setObjectID(Integer id) {
		vwrPersons.setSelectedObject(id);
		person = vwrPersons.getSelectedObject();
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		if (vwrPersons.getViewer().getControl() == e.getSource())
			person = vwrPersons.getSelectedObject();
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		widgetSelected(e);
	}

	/**
	 * Creates the table of persons. Subclasses create their own controls first
	 * and then call this.
	 */
	@Override
	protected void initControls() {
		setLayout(new GridLayout(1, false));

		TableEx tblPersons = new TableEx(this, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		tblPersons.setHeaderVisible(true);
		tblPersons.setLinesVisible(true);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = 200;
		gd.widthHint = 450;
		tblPersons.setLayoutData(gd);

		TableColumn colLastName = new TableColumn(tblPersons.getTable(), SWT.LEFT);
		colLastName.setText(Resources.getString("VAbstractSelectPerson.colLastName"));
		TableColumn colFirstName = new TableColumn(tblPersons.getTable(), SWT.LEFT);
		colFirstName.setText(Resources.getString("VAbstractSelectPerson.colFirstName"));
		TableColumn colBirthDate = new TableColumn(tblPersons.getTable(), SWT.LEFT);
		colBirthDate.setText(Resources.getString("VAbstractSelectPerson.colBirthDate"));
		TableColumn colCode = new TableColumn(tblPersons.getTable(), SWT.LEFT);
		colCode.setText(Resources.getString("VAbstractSelectPerson.colCode"));
		tblPersons.setColMaxWidths(30, 30, 20, 20);

		vwrPersons = new DomTableViewer<DomPerson>(tblPersons.getTable(), new DomLabelProvider<DomPerson>() {
			@Override
			public String getColumnText(Object element, int columnIndex) {
				if (element == null)
					return "";
				DomPerson p = (DomPerson) element;
				switch (columnIndex) {
				case 0:
					return Util.d(p.getLastName());
				case 1:
					return Util.d(p.getFirstName());
				case 2:
					return p.getBirthDate() == null ? "" : Util.dateToStr(p.getBirthDate());
				case 3:
					return Util.d(p.getCode());
				default:
					return "";
				}
			}
		});
		tblPersons.getTable().addSelectionListener(this);
	}
}
