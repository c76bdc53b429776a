package eelk.koguja.app.view;

import eelk.koguja.app.util.util.GuiUtil;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.dao.MConfirmation;
import eelk.koguja.lib.model.DomConfirmation;
import eelk.koguja.lib.model.DomParticipant;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.Util;

import java.sql.SQLException;
import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Confirmation edit control.
 * Consists of following controls:
 * - VEventCommon		Event sheet common data
 * - grpConfirmed		Group for entering the confirmed person's data
 *   - vwConfirmed		Select/register confirmed person
 * - grpConfirmation	Controls for confirmation-specific data
 *   - txtMark			Mark (grade) of the confirmed person
 * @see {@link DomConfirmation}
 */
public class VConfirmationEdit extends VEdit {

	/*
	 * Attributes
	 */

	private DomConfirmation confirmation;
	private boolean askCommentOnSave = true;
	private VEventCommon vwEventCommon;
	private Composite cmpConfirmation;
	private VPersonData vwConfirmed;
	private Text txtMark;

	/*
	 * Constructors
	 */

	public VConfirmationEdit(Composite parent) {
		super(parent);
	}

	/*
	 * Getters and Setters
	 */

	public DomConfirmation getConfirmation() {
		return confirmation;
	}

	/**
	 * Sets person initially selected as confirmed person.
	 *
	 * @param id Identifier of person to be preselected.
	 */
	public void setConfirmedPersonId(Integer id) {
		vwConfirmed.setObjectID(id);
	}

	public boolean askCommentOnSave() {
		return askCommentOnSave;
	}

	/*
	 * Common Methods
	 */

	@Override
	public void load(IProgressMonitor p) throws SQLException, ObjectNotFound {
		p.beginTask(Resources.getMsgString("Load.Loading"), 7);

		if (getObjectID() != null) {
			/* Modify */
			setMode(ISave.SaveMode.SaveUpdate);
			vwEventCommon.setMode(ISave.SaveMode.SaveUpdate);
			confirmation = MConfirmation.instance().get(getObjectID());
			vwEventCommon.setEvent(getConfirmation());
			vwConfirmed.setPerson(getConfirmation().getPersonId(), getConfirmation().getPersonFirstName(),
					getConfirmation().getPersonLastName(), getConfirmation().getPersonBirthDate(),
					getConfirmation().getPersonCode());

			vwEventCommon.setParticipants(MConfirmation.instance().getParticipants(getObjectID()));
		} else {
			/* Add */
			setMode(ISave.SaveMode.SaveAdd);
			vwEventCommon.setMode(ISave.SaveMode.SaveAdd);
			vwEventCommon.setParticipants(new ArrayList<DomParticipant>());

			confirmation = new DomConfirmation();
			confirmation.setDocNr(MConfirmation.getNextDocNr(Session.congregation().getId()));
			vwEventCommon.setEvent(confirmation);
		}
		p.worked(1);

		vwEventCommon.load(p);
		vwConfirmed.load(p);
		p.worked(1);

		askCommentOnSave = false;
		p.done();
	}

	@Override
	public void refresh() {
		vwEventCommon.refresh();
		vwConfirmed.refresh();

		// return if confirmation not set
		if (getConfirmation() == null)
			return;

		txtMark.setText(Util.d(getConfirmation().getMark()));
	}

	@Override
	public boolean save(IProgressMonitor p) throws SQLException {
		p.beginTask(Resources.getMsgString("Save.Saving"), 2);

		if (getMode().equals(ISave.SaveMode.SaveAdd)) {
			setObjectID(MConfirmation.instance().create(getConfirmation()));
		} else if (getMode().equals(ISave.SaveMode.SaveUpdate)) {
			MConfirmation.instance().modify(getConfirmation());
		}
		p.worked(1);

		MConfirmation.instance().setParticipants(getObjectID(), vwEventCommon.getParticipants());
		p.worked(1);

		p.done();

		// set saved mode so all subsequent saves will be interpreted as modify save
		if (getObjectID().intValue() >= 0) {
			setMode(ISave.SaveMode.SaveUpdate);
		}

		return getObjectID().intValue() >= 0;
	}

	@Override
	public boolean collect() {
		// Confirmation is created here since collect may be called even if
		// nothing has been loaded (i.e. new confirmation was requested)
		if (getConfirmation() == null) {
			confirmation = new DomConfirmation();
			vwEventCommon.setEvent(getConfirmation());
		}

		if (!vwEventCommon.collect())
			return false;

		if (!collectConfirmedData())
			return false;

		if (!collectConfirmationData())
			return false;

		if (getMode() == ISave.SaveMode.SaveAdd) {
			boolean confirmationPreformed = false;

			try {
				confirmationPreformed = MConfirmation.getConfirmationForPerson(confirmation.getPersonId()) != null;
			} catch (SQLException e) {
				confirmationPreformed = false;
			}

			if (confirmationPreformed) {
				if (!GuiUtil.confirmationDialog(getShell(), "Err.VEventCommon.EventExists")) {
					return false;
				}
			}
		}

		askCommentOnSave |= vwEventCommon.askCommentOnSave();
		if (getMode() == ISave.SaveMode.SaveAdd)
			askCommentOnSave = false;

		return true;
	}

	/*
	 * Controls init methods
	 */

	@Override
	protected void initControls() {
		setLayout(new GridLayout(2, true));	// confirmation data on left,
											// event common data (i.e. doc Nr, comment) on right

		cmpConfirmation = new Composite(this, SWT.NONE);
		cmpConfirmation.setLayoutData(new GridData(GridData.FILL_BOTH));
		cmpConfirmation.setLayout(new GridLayout(1, true));

		initConfirmedControls();
		initConfirmationControls();

		vwEventCommon = new VEventCommon(this);
		vwEventCommon.setLayoutData(new GridData(GridData.FILL_BOTH));
		// confirmation event type
		vwEventCommon.setEventType(1);
	}

	/**
	 * Initializes confirmed person group controls.
	 */
	private void initConfirmedControls() {
		Group grpConfirmed = new Group(cmpConfirmation, SWT.NONE);
		grpConfirmed.setText(Resources.getString("VConfirmationEdit.grpConfirmed"));
		grpConfirmed.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		grpConfirmed.setLayout(new FillLayout());
		GuiUtil.displayAsMandatory(grpConfirmed);

		vwConfirmed = new VPersonData(grpConfirmed, SWT.NONE);
	}

	/**
	 * Initializes confirmation group controls.
	 */
	private void initConfirmationControls() {
		Group grpConfirmation = new Group(cmpConfirmation, SWT.NONE);
		grpConfirmation.setText(Resources.getString("VConfirmationEdit.grpConfirmation"));
		grpConfirmation.setLayoutData(new GridData(GridData.FILL_BOTH));
		grpConfirmation.setLayout(new GridLayout(2, false));

		Label lblMark = new Label(grpConfirmation, SWT.NONE);
		lblMark.setText(Resources.getString("VConfirmationEdit.lblMark"));
		lblMark.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		txtMark = new Text(grpConfirmation, SWT.BORDER);
		txtMark.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtMark.setTextLimit(240);
	}

	/*
	 * MINOR UTILITIES
	 */

	/**
	 * Collects data about the confirmed person.
	 *
	 * @return False if mandatory fields are missing.
	 */
	private boolean collectConfirmedData() {
		if (!vwConfirmed.collect())
			return false;

		if (vwConfirmed.getObjectID() == null) {
			GuiUtil.informationDialog(getShell(), "Err.VConfirmationEdit.ConfirmedPerson");
			vwConfirmed.setFocus();
			return false;
		}

		// If we have changed the confirmed person, ask for comment
		askCommentOnSave |= (Util.compare(confirmation.getPersonId(), vwConfirmed.getObjectID()) != 0);
		getConfirmation().setPersonId(vwConfirmed.getObjectID());

		DomPerson person = vwConfirmed.getPerson();
		confirmation.setPersonFirstName(person.getFirstName());
		confirmation.setPersonLastName(person.getLastName());
		confirmation.setPersonCode(person.getCode());
		confirmation.setPersonBirthDate(person.getBirthDate());

		return true;
	}

	/**
	 * Collects confirmation-specific data from {@link #txtMark}.
	 *
	 * @return False if mandatory fields are missing.
	 */
	private boolean collectConfirmationData() {
		String s = Util.c(txtMark.getText());
		askCommentOnSave |= (Util.compare(s, getConfirmation().getMark()) != 0);
		getConfirmation().setMark(s);
		return true;
	}
}
