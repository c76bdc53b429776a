package eelk.koguja.app.action;

import eelk.koguja.app.dlg.DlgMain;
import eelk.koguja.app.seq.SeqNewWedding;
import eelk.koguja.app.seq.Sequence;

/**
 * ANewWedding.java
 * Creates a new wedding (File / New / ...).
 */
public class ANewWedding extends AAbstractAction
{
	/**
	 * Constructor.
	 */
	public ANewWedding(DlgMain dlgMain, String text)
	{
		super(dlgMain, text);
	}

	/**
	 * Runs the sequence that creates the wedding.
	 */
	@Override
	public void run()
	{
		Sequence.execSequence(new SeqNewWedding(getShell()));
	}
}
