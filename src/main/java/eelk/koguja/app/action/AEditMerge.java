package eelk.koguja.app.action;

import eelk.koguja.app.dlg.DlgMain;
import eelk.koguja.app.seq.SeqMergePersons;
import eelk.koguja.app.seq.Sequence;
import eelk.koguja.app.view.VMain;

/**
 * AEditMerge.java
 * Ühendab kaks valitud isikut (SeqMergePersons): teise isiku andmed viiakse
 * esimesele ja teine isik kustutatakse.
 */
public class AEditMerge extends AAbstractAction
{
	public AEditMerge(DlgMain dlgMain, String text)
	{
		super(dlgMain, text);
	}

	@Override
	public void run()
	{
		SeqMergePersons seq = new SeqMergePersons(getShell());
		seq.setObjects(getMainDlg().getVMain().getSelectedResults(VMain.SearchMode.PERSON));
		Sequence.execSequence(seq);
	}
}
