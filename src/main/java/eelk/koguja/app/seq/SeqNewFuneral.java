/*
 * Creates a funeral once the shared new-event checks pass. The funeral dialog is preset with the
 * buried person when exactly one is selected, and the new funeral is announced to create listeners
 * when the main window is in funeral search mode.
 */
package eelk.koguja.app.seq;

import eelk.koguja.app.dlg.DlgFuneralEdit;
import eelk.koguja.app.dlg.DlgMain;
import eelk.koguja.app.view.VMain;
import eelk.koguja.lib.events.BusinessObjectEventFactory;
import eelk.koguja.lib.model.DomFuneral;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class SeqNewFuneral extends SeqNewEvent {

	private DlgFuneralEdit dlgFuneralEdit;

	public SeqNewFuneral( final Shell parent ) {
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

		if ( dlgFuneralEdit == null ) {
			dlgFuneralEdit = new DlgFuneralEdit( modalParent );
		}

		// With zero or several selected persons, the dialog opens without a preset person.
		if ( getSelectedPersonsCount() == 1 ) {
			dlgFuneralEdit.create();
			dlgFuneralEdit.getView().setBuriedPersonId( getSelectedPersonId( 0 ) );
		}

		if ( dlgFuneralEdit.open() == Window.OK ) {
			if ( DlgMain.instance().getVMain().getMode() == VMain.SearchMode.FUNERAL ) {
				DomFuneral funeral = dlgFuneralEdit.getView().getFuneral();
				// Lisame ka põhiaknas, kuna tulemuses on listiridadena
				BusinessObjectEventFactory.notifyCreateListeners( funeral );
			}
			return SeqResult.SeqCompleted;
		}
		else {
			return SeqResult.SeqCancelled;
		}
	}
}
