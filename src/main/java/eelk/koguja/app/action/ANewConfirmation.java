package eelk.koguja.app.action;

import eelk.koguja.app.dlg.DlgMain;
import eelk.koguja.app.seq.SeqNewConfirmation;
import eelk.koguja.app.seq.Sequence;

/**
 * ANewConfirmation.java
 * Creates a new confirmation (File / New / ...).
 */
public class ANewConfirmation extends AAbstractAction
{
	/**
	 * Constructor.
	 */
	public ANewConfirmation(DlgMain dlgMain, String text)
	{
		super(dlgMain, text);
	}

	/**
	 * Runs the sequence that creates the confirmation.
	 */
	@Override
	public void run()
	{
		Sequence.execSequence(new SeqNewConfirmation(getShell()));
	}
}
