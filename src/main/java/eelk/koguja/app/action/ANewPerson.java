package eelk.koguja.app.action;

import eelk.koguja.app.dlg.DlgMain;
import eelk.koguja.app.seq.SeqNewPerson;
import eelk.koguja.app.seq.Sequence;

/**
 * ANewPerson.java
 * Creates a new person (File / New / ...).
 */
public class ANewPerson extends AAbstractAction
{
	/**
	 * Constructor.
	 */
	public ANewPerson(DlgMain dlgMain, String text)
	{
		super(dlgMain, text);
	}

	/**
	 * Runs the sequence that creates the person.
	 */
	@Override
	public void run()
	{
		Sequence.execSequence(new SeqNewPerson(getShell()));
	}
}
