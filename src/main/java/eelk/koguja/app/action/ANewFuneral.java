package eelk.koguja.app.action;

import eelk.koguja.app.dlg.DlgMain;
import eelk.koguja.app.seq.SeqNewFuneral;
import eelk.koguja.app.seq.Sequence;

/**
 * ANewFuneral.java
 * Creates a new funeral (File / New / ...).
 */
public class ANewFuneral extends AAbstractAction
{
	/**
	 * Constructor.
	 */
	public ANewFuneral(DlgMain dlgMain, String text)
	{
		super(dlgMain, text);
	}

	/**
	 * Runs the sequence that creates the funeral.
	 */
	@Override
	public void run()
	{
		Sequence.execSequence(new SeqNewFuneral(getShell()));
	}
}
