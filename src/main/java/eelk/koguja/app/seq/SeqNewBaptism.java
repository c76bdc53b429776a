/*
 * Creates a baptism once the shared new-event checks pass. The baptism dialog is preset with the
 * selected person when exactly one is selected, and the new baptism is announced to create
 * listeners when the main window is in baptism search mode.
 */
package eelk.koguja.app.seq;

import eelk.koguja.app.dlg.DlgBaptismEdit;
import eelk.koguja.app.dlg.DlgMain;
import eelk.koguja.app.view.VMain;
import eelk.koguja.lib.events.BusinessObjectEventFactory;
import eelk.koguja.lib.model.DomBaptism;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class SeqNewBaptism extends SeqNewEvent {

	private DlgBaptismEdit dlgBaptismEdit;

	public SeqNewBaptism( final Shell parent ) {
		super( parent );
	}

	/**
	 * @see eelk.koguja.app.seq.Sequence#exec()
	 */
	@Override
	protected SeqResult exec() {

		SeqResult result = super.exec();
		// Any result other than SeqProceeded from the shared checks is returned unchanged, and no
		// dialog is opened.
		if ( result != SeqResult.SeqProceeded ) {
			return result;
		}

		if ( dlgBaptismEdit == null ) {
			dlgBaptismEdit = new DlgBaptismEdit( modalParent );
		}

		// With zero or several selected persons, the dialog opens without a preset person.
		if ( getSelectedPersonsCount() == 1 ) {
			dlgBaptismEdit.create();
			dlgBaptismEdit.getView().setBaptizedPersonId( getSelectedPersonId( 0 ) );
		}

		if ( dlgBaptismEdit.open() == Window.OK ) {
			if ( DlgMain.instance().getVMain().getMode() == VMain.SearchMode.BAPTISM ) {
				DomBaptism baptism = dlgBaptismEdit.getView().getBaptism();
				// Lisame ka põhiaknas, kuna tulemuses on listiridadena
				BusinessObjectEventFactory.notifyCreateListeners( baptism );
			}

			return SeqResult.SeqCompleted;
		}
		else {
			return SeqResult.SeqCancelled;
		}
	}
}
