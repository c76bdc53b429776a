/*
 * Creates a donation once the shared new-event checks pass. The donation dialog is preset with the
 * donating person when exactly one is selected. When the main window is in donation search mode,
 * the new donation is announced together with its type and congregation.
 */
package eelk.koguja.app.seq;

import eelk.koguja.app.dlg.DlgDonationEdit;
import eelk.koguja.app.dlg.DlgMain;
import eelk.koguja.app.view.VMain;
import eelk.koguja.lib.events.BusinessObjectEventFactory;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomDonation;
import eelk.koguja.lib.model.DomDonationType;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class SeqNewDonation extends SeqNewEvent {

	private DlgDonationEdit dlgDonationEdit;

	public SeqNewDonation( Shell parent ) {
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

		// The dialog is created on first use and reused when the sequence runs again.
		if ( dlgDonationEdit == null ) {
			dlgDonationEdit = new DlgDonationEdit( modalParent );
		}

		// With zero or several selected persons, the dialog opens without a preset donor.
		if ( getSelectedPersonsCount() == 1 ) {
			dlgDonationEdit.create();
			dlgDonationEdit.getView().setDonatingPersonId( getSelectedPersonId( 0 ) );
		}

		if ( dlgDonationEdit.open() == Window.OK ) {
			if ( DlgMain.instance().getVMain().getMode() == VMain.SearchMode.DONATION ) {
				DomDonation donation = dlgDonationEdit.getView().getDonation();
				// The type and congregation are read from the view along with the donation and
				// passed with it in the same create event.
				DomDonationType type = dlgDonationEdit.getView().getDonationType();
				DomCongregation cong = dlgDonationEdit.getView().getDonationCong();
				// Lisame ka põhiaknas, kuna tulemuses on listiridadena
				BusinessObjectEventFactory.notifyCreateListeners( donation, type, cong );
			}
			return SeqResult.SeqCompleted;
		}
		else {
			return SeqResult.SeqCancelled;
		}
	}
}
