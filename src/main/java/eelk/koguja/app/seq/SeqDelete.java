package eelk.koguja.app.seq;

import eelk.koguja.lib.search.Result;

import java.util.List;

import org.eclipse.swt.widgets.Shell;

/**
 * Base of the sequences that delete the records selected in the result list.
 * The caller hands over the selected rows with {@link #setObjects(List)};
 * after deleting them the subclass tells the listeners about it with
 * {@link #notifyDeletedListeners()}.
 */
public abstract class SeqDelete extends Sequence {

	/** The rows whose records are deleted. */
	private List<Result> objects;

	public SeqDelete(Shell parent) {
		super(parent);
	}

	/**
	 * @param objects the rows whose records are deleted
	 */
	public void setObjects(List<Result> objects) {
		this.objects = objects;
	}

	protected List<Result> getObjects() {
		return objects;
	}

	/**
	 * Tells the business object listeners which records were deleted.
	 */
	protected abstract void notifyDeletedListeners();
}
