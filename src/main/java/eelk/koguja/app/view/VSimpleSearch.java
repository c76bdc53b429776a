package eelk.koguja.app.view;

import eelk.koguja.lib.search.Expression;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.widgets.Composite;

/**
 * Base of the simple search forms: a few fields, the search starts on Enter.
 * @param <S> expression type of the search mode
 */
public abstract class VSimpleSearch<S extends Expression> extends VSearch<S> {

	public VSimpleSearch(Composite parent) {
		this(parent, SWT.NONE);
	}

	public VSimpleSearch(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * Registers the listener that starts the search when Enter is pressed in
	 * a field of the form.
	 */
	public abstract void registerSubmitOnEnter(KeyListener keyListener);
}
