package eelk.koguja.app.action;

import eelk.koguja.app.dlg.DlgMain;
import eelk.koguja.app.seq.SeqNewDonation;
import eelk.koguja.app.seq.Sequence;

/**
 * ANewDonation.java
 * Creates a new donation (File / New / ...).
 */
public class ANewDonation extends AAbstractAction
{
	/**
	 * Constructor.
	 */
	public ANewDonation(DlgMain dlgMain, String text)
	{
		super(dlgMain, text);
	}

	/**
	 * Runs the sequence that creates the donation.
	 */
	@Override
	public void run()
	{
		Sequence.execSequence(new SeqNewDonation(getShell()));
	}
}
