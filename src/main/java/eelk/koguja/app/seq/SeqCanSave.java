package eelk.koguja.app.seq;

import eelk.koguja.app.util.util.GuiUtil;
import eelk.koguja.lib.model.BusinessObject;

import org.eclipse.swt.widgets.Shell;

/**
 * Checks before an edited record is saved whether it may be saved: whether
 * someone else has changed the record in the database meanwhile. Subclasses
 * do the check for their record kind in {@link #exec()} and set the
 * {@link SaveAction} that the editing dialog then follows.
 *
 * @param <T> the kind of record checked
 */
public abstract class SeqCanSave<T extends BusinessObject> extends Sequence {

	/**
	 * What the editing dialog should do with its changes.
	 */
	public enum SaveAction {
		/** Save the changes. */
		Save,
		/** Do not save the changes, but close the dialog. */
		Skip,
		/** Do not save the changes and go on editing. */
		Cancel
	}

	/** The record that is about to be saved. */
	private T object;

	/** The decision of the last run. */
	private SaveAction saveAction = SaveAction.Cancel;

	public SeqCanSave(Shell parent) {
		super(parent);
	}

	public T getObject() {
		return object;
	}

	public void setObject(T object) {
		this.object = object;
	}

	public SaveAction getSaveAction() {
		return saveAction;
	}

	protected void setSaveAction(SaveAction saveAction) {
		this.saveAction = saveAction;
	}

	/**
	 * Tells the user that the record has been changed by someone else and asks
	 * what to do: Yes saves the changes over the other ones, No closes without
	 * saving, Cancel goes back to editing.
	 *
	 * @param key key of the message (under "Msg."), e.g. "Dirty.Person"
	 * @return the action chosen by the user
	 */
	protected SaveAction warn(String key) {
		switch (GuiUtil.warningDialog(parent, "Msg." + key)) {
		case Yes:
			return SaveAction.Save;
		case No:
			return SaveAction.Skip;
		default:
			return SaveAction.Cancel;
		}
	}
}
