package eelk.koguja.app.action;

import eelk.koguja.app.dlg.DlgMain;
import eelk.koguja.app.seq.SeqNewBaptism;
import eelk.koguja.app.seq.Sequence;

/**
 * ANewBaptism.java
 * Creates a new baptism (File / New / ...).
 */
public class ANewBaptism extends AAbstractAction
{
	/**
	 * Constructor.
	 */
	public ANewBaptism(DlgMain dlgMain, String text)
	{
		super(dlgMain, text);
	}

	/**
	 * Runs the sequence that creates the baptism.
	 */
	@Override
	public void run()
	{
		Sequence.execSequence(new SeqNewBaptism(getShell()));
	}
}
