package eelk.koguja.app.seq;

import eelk.koguja.app.dlg.DlgMain;
import eelk.koguja.app.util.util.DbUtil;
import eelk.koguja.lib.search.Result;
import eelk.koguja.lib.util.IDbUtil;
import eelk.koguja.app.view.VMain;

import java.util.List;

import org.eclipse.swt.widgets.Shell;

/**
 * Base of the sequences that create a new event record (baptism,
 * confirmation, wedding, funeral, donation). Checks that the user may write
 * in the current congregation and remembers the persons selected in the
 * person results, so that the subclass can fill them in the new record.
 * A subclass calls {@link #exec()} first and goes on only if it returns
 * {@link Sequence.SeqResult#SeqProceeded}.
 */
public abstract class SeqNewEvent extends Sequence {

	/** Persons selected in the person results when the sequence started. */
	private List<Result> selectedPersons;

	public SeqNewEvent(Shell parent) {
		super(parent);
	}

	/**
	 * @see eelk.koguja.app.seq.Sequence#exec()
	 */
	@Override
	protected SeqResult exec() {
		if (!DbUtil.checkUserCong(IDbUtil.Permission.Write, parent)) {
			return SeqResult.SeqFailed;
		}

		selectedPersons = DlgMain.instance().getVMain().getSelectedResults(VMain.SearchMode.PERSON);
		return SeqResult.SeqProceeded;
	}

	/**
	 * @return number of persons selected in the person results
	 */
	protected int getSelectedPersonsCount() {
		return selectedPersons.size();
	}

	/**
	 * @param index index among the selected persons
	 * @return id of the selected person
	 */
	protected Integer getSelectedPersonId(int index) {
		return selectedPersons.get(index).getId();
	}
}
