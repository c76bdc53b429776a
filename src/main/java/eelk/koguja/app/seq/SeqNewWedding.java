/*
 * Runs the create-wedding step on top of the parent sequence's shared event checks, going on only
 * when they return SeqProceeded. One or two selected persons are loaded and placed as groom or
 * bride in the wedding dialog before it opens. On OK the new wedding is broadcast when the main
 * view is searching weddings.
 */
package eelk.koguja.app.seq;

import eelk.koguja.app.dao.dao.MPersonSwt;
import eelk.koguja.app.dlg.DlgMain;
import eelk.koguja.app.dlg.DlgWeddingEdit;
import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.app.view.VMain;
import eelk.koguja.lib.events.BusinessObjectEventFactory;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomWedding;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.util.Resources;

import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Shell;

public class SeqNewWedding extends SeqNewEvent {
	public final static Logger logger = LogManager.getLogger(SeqNewWedding.class);
	
	private DlgWeddingEdit dlgWeddingEdit;
	
	public SeqNewWedding(Shell parent) {
		super(parent);
	}

	@Override
	protected SeqResult exec() {
		SeqResult result = super.exec();
		// Any other parent outcome, such as failure or cancel, ends this sequence with that same
		// result.
		if (result != SeqResult.SeqProceeded) {
			return result;
		}

		if (dlgWeddingEdit == null) {
			dlgWeddingEdit = new DlgWeddingEdit(modalParent);
		}

		setWedPersons();
		
		if (dlgWeddingEdit.open() == Dialog.OK) {
			// if search mode is set to WEDDING notify listeners about created wedding.
			if (DlgMain.instance().getVMain().getMode() == VMain.SearchMode.WEDDING){
				DomWedding wedding = dlgWeddingEdit.getView().getWedding();
				
				BusinessObjectEventFactory.notifyCreateListeners(wedding);
			}
			return SeqResult.SeqCompleted;
		} else {
			return SeqResult.SeqCancelled;
		}
	}

	private void setWedPerson(DomPerson person) {
		// A sex value of 0 fills the groom slot; any other value fills the bride slot.
		if (person.getSex().intValue() == 0) {
			dlgWeddingEdit.getView().setGroomId(person.getId());
		} else {
			dlgWeddingEdit.getView().setBrideId(person.getId());
		}
	}

	private void setWedPersons() {
		// With no selection, or with more than two persons, both slots stay empty.
		if ((getSelectedPersonsCount() == 0) ||
			(getSelectedPersonsCount() > 2)) {
		return; 
		}
		// create() builds the dialog contents so the view can be filled in before open() shows it.
		dlgWeddingEdit.create();

		try {
			DomPerson person1 = MPersonSwt.instance().getFromAll(getSelectedPersonId(0));
			if (getSelectedPersonsCount() == 1) {
				setWedPerson(person1);
				return;
			}
			DomPerson person2= MPersonSwt.instance().getFromAll(getSelectedPersonId(1));
			// Two persons with equal sex values are not placed at all, so neither slot is filled.
			if (person1.getSex().equals(person2.getSex())) {
				// both members of wedding cannot be of same sex
				return;
			}
			setWedPerson(person1);
			setWedPerson(person2);
		} catch (SQLException ex) {
			SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("Load"));	//$NON-NLS-1$
		} catch (ObjectNotFound ex) {
			SwtExceptionHandler.instance().Ex(ex, logger, Resources.getErrString("PersonNotFound"));	//$NON-NLS-1$
		}
	}
}
