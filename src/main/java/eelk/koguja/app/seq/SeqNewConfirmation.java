/*
 * Creates a confirmation once the shared new-event checks pass. The confirmation dialog is preset
 * with the selected person when exactly one is selected, and the new confirmation is announced to
 * create listeners when the main window is in confirmation search mode.
 */
package eelk.koguja.app.seq;

import eelk.koguja.app.dlg.DlgConfirmationEdit;
import eelk.koguja.app.dlg.DlgMain;
import eelk.koguja.app.view.VMain;
import eelk.koguja.lib.events.BusinessObjectEventFactory;
import eelk.koguja.lib.model.DomConfirmation;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class SeqNewConfirmation extends SeqNewEvent {

	private DlgConfirmationEdit dlgConfEdit;

	public SeqNewConfirmation( final Shell parent ) {
		super( parent );
	}

	/**
	 * @see eelk.koguja.app.seq.Sequence#exec()
	 */
	@Override
	protected SeqResult exec() {

		SeqResult result = super.exec();
		// Any result other than SeqProceeded from the shared checks is returned unchanged.
		if ( result != SeqResult.SeqProceeded ) {
			return result;
		}

		if ( dlgConfEdit == null ) {
			dlgConfEdit = new DlgConfirmationEdit( modalParent );
		}

		// With zero or several selected persons, the dialog opens without a preset person.
		if ( getSelectedPersonsCount() == 1 ) {
			dlgConfEdit.create();
			dlgConfEdit.getView().setConfirmedPersonId( getSelectedPersonId( 0 ) );
		}

		if ( dlgConfEdit.open() == Window.OK ) {
			// In other search modes no create event is sent.
			if ( DlgMain.instance().getVMain().getMode() == VMain.SearchMode.CONFIRMATION ) {
				DomConfirmation confirmation = dlgConfEdit.getView().getConfirmation();
				// Lisame ka põhiaknas, kuna tulemuses on listiridadena
				BusinessObjectEventFactory.notifyCreateListeners( confirmation );
			}
			return SeqResult.SeqCompleted;
		}
		else {
			return SeqResult.SeqCancelled;
		}
	}
}
