package eelk.koguja.app.action;

import eelk.koguja.app.dlg.DlgMain;
import eelk.koguja.app.seq.SeqExport;
import eelk.koguja.app.seq.Sequence;

/**
 * AFileExport.java
 * Exports the results of the current search mode into a tab-separated text file.
 */
public class AFileExport extends AAbstractAction
{

	/**
	 * Constructor.
	 */
	public AFileExport(DlgMain dlgMain, String text)
	{
		super(dlgMain, text);
	}

	@Override
	public void run()
	{
		Sequence.execSequence(new SeqExport(getShell(), getMainDlg().getVMain().getCurrentResults()));
	}
}
