package eelk.koguja.app.view;

import org.eclipse.swt.widgets.Composite;

/**
 * Base of the views that edit one object: it keeps the id of the object and
 * whether the object is new or being updated.
 */
public abstract class VEdit extends View implements ILoad, ISave {
	/** Id of the edited object; null (or -1) while the object is new. */
	protected Integer objectID;
	private ISave.SaveMode mode = ISave.SaveMode.SaveAdd;

	public VEdit(Composite parent) {
		super(parent);
	}

	public VEdit(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	public Integer getObjectID() {
		return objectID;
	}

	@Override
	public void setObjectID(Integer objectID) {
		this.objectID = objectID;
	}

	@Override
	public ISave.SaveMode getMode() {
		return mode;
	}

	public void setMode(ISave.SaveMode mode) {
		this.mode = mode;
	}
}
