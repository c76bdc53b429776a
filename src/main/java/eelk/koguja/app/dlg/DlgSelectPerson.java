/*
 * Lets the user pick one person from a search result in a resizable OK/Cancel dialog. The caller
 * reaches the VSelectPersons view through getSelectPersonsView, which is null until
 * createDialogArea has run. The view takes its conditions from setSearchCond, fetches the matching
 * persons in load and hands them to the display in refresh, so these calls go in that order. OK
 * closes the dialog only when a person is selected.
 */
package eelk.koguja.app.dlg;

import eelk.koguja.app.dao.dao.MPersonSwt;
import eelk.koguja.app.util.util.GuiUtil;
import eelk.koguja.app.view.VAbstractSelectPerson;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.util.Resources;

import java.sql.Date;
import java.sql.SQLException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Isiku valimine otsingutingimustele vastavate isikute hulgast (SeqSelectPerson).
 */
public class DlgSelectPerson extends OKCancelDialog {

	private VSelectPersons vwSelectPersons;

	public DlgSelectPerson(IShellProvider parent) {
		super(parent);
	}

	public VSelectPersons getSelectPersonsView() {
		return vwSelectPersons;
	}

	@Override
	public Control createContents(Composite parent) {
		Control panel = super.createContents(parent);
		getShell().setText(Resources.getString("DlgSelectPerson"));
		return panel;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite panel = (Composite) super.createDialogArea(parent);
		vwSelectPersons = new VSelectPersons(panel);
		vwSelectPersons.setLayoutData(new GridData(GridData.FILL_BOTH));
		return panel;
	}

	@Override
	protected void okPressed() {
		// With no person selected, the user is told so and the dialog stays open instead of
		// closing with OK.
		if (vwSelectPersons.getPerson() == null) {
			GuiUtil.informationDialog(getShell(), "Msg.SelectPerson.NoSelection");
			return;
		}
		super.okPressed();
	}

	/**
	 * Isikud, kelle nimi, sünniaeg ja isikukood vastavad tingimustele: kas kõigi
	 * isikute hulgast või nende hulgast, kelle andmetele kogudusel on juurdepääs.
	 */
	public static class VSelectPersons extends VAbstractSelectPerson {

		private String firstName;
		private String lastName;
		private Date date;
		private String code;
		private boolean all;
		private List<DomPerson> persons;

		public VSelectPersons(Composite parent) {
			super(parent);
		}

		/**
		 * Only stores the conditions, which the next load passes unchanged to
		 * MPersonSwt.listPublicPersons.
		 */
		public void setSearchCond(String firstName, String lastName, Date date, String code, boolean all) {
			this.firstName = firstName;
			this.lastName = lastName;
			this.date = date;
			this.code = code;
			this.all = all;
		}

		@Override
		public void load(IProgressMonitor monitor) throws SQLException, ObjectNotFound {
			// The number of matches is not known in advance, so the task is reported with unknown
			// length.
			monitor.beginTask(Resources.getMsgString("Load.Loading"), IProgressMonitor.UNKNOWN);
			persons = MPersonSwt.listPublicPersons(firstName, lastName, date, code, all);
			monitor.done();
		}

		@Override
		public void refresh() {
			// Shows the list from the last load; before any load has run the field is still null
			// and null is passed on.
			setPersons(persons);
		}
	}
}
