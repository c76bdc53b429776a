/*
 * Configures the simple person search for confirmations by creating ConfirmationExpression objects
 * and reporting the CONFIRMATION search mode.
 */
package eelk.koguja.app.view;

import eelk.koguja.lib.search.ConfirmationExpression;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Simple search of confirmations: surname and given name of the confirmed person.
 */
public class VConfirmationSearchSimple extends VIndividualSearchSimple<ConfirmationExpression> {

	public VConfirmationSearchSimple(Composite parent) {
		this(parent, SWT.NONE);
	}

	public VConfirmationSearchSimple(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	public ConfirmationExpression createExp() {
		return new ConfirmationExpression();
	}

	@Override
	public VMain.SearchMode getMode() {
		return VMain.SearchMode.CONFIRMATION;
	}
}
