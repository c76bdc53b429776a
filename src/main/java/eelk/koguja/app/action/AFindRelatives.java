/*
 * Shows the relatives of one selected person up to a fixed degree, which is set when the action is
 * built. The person must be the only row selected among the person results. That row's id, the
 * degree and the current person results go into a relatives sequence, which is then run.
 */
package eelk.koguja.app.action;

import eelk.koguja.app.dlg.DlgMain;
import eelk.koguja.app.seq.SeqFindRelatives;
import eelk.koguja.app.seq.Sequence;
import eelk.koguja.app.util.util.GuiUtil;
import eelk.koguja.lib.search.PersonResult;
import eelk.koguja.lib.search.Result;
import eelk.koguja.app.view.VMain;

import java.util.List;

/**
 * AFindRelatives.java
 * Otsib valitud isiku sugulased kuni antud astmeni (SeqFindRelatives) ja
 * näitab neid isikute tulemustes.
 */
public class AFindRelatives extends AAbstractAction
{
	private final int level;

	public AFindRelatives(DlgMain dlgMain, String text, int level)
	{
		super(dlgMain, text);
		this.level = level;
	}

	@Override
	public void run()
	{
		List<Result> results = getMainDlg().getVMain().getSelectedResults(VMain.SearchMode.PERSON);
		// Zero rows and several rows both get the same message, and no sequence is started.
		if (results.size() != 1) {
			GuiUtil.informationDialog(getShell(), "Msg.PersonResult.NonSingleSel");
			return;
		}
		Result person = results.get(0);
		SeqFindRelatives seq = new SeqFindRelatives(getShell(),
				getMainDlg().getVMain().getResultComposite().getResult(VMain.SearchMode.PERSON),
				person.getId(), level);
		// The selected row itself is handed to the sequence along with its id.
		seq.setPersonResult((PersonResult) person);
		Sequence.execSequence(seq);
	}
}
