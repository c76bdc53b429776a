package eelk.koguja.app.view;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Base of all views: a composite that builds its controls in
 * {@link #initControls()}, called from the constructor.
 */
public abstract class View extends Composite {

	public View(Composite parent) {
		this(parent, SWT.NONE);
	}

	public View(Composite parent, int style) {
		super(parent, style);
		initControls();
	}

	/**
	 * Creates the controls of the view. Called from the constructor, so the
	 * fields of a subclass are not yet initialised when it runs.
	 */
	protected abstract void initControls();
}
