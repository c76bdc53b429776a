package eelk.koguja.app.seq;

import org.eclipse.swt.widgets.Shell;

/**
 * Base of the sequences that open an existing record for editing.
 * The caller names the record with {@link #setObjectId(Integer)}; an id below
 * zero (the default) means there is no record yet.
 */
public abstract class SeqModify extends Sequence {

	/** Id of the record to modify, -1 if none. */
	private Integer objectId = -1;

	public SeqModify(Shell parent) {
		super(parent);
	}

	public Integer getObjectId() {
		return objectId;
	}

	public void setObjectId(Integer objectId) {
		this.objectId = objectId;
	}
}
