/*
 * Configures the simple person search for baptisms by creating BaptismExpression objects and
 * reporting the BAPTISM search mode.
 */
package eelk.koguja.app.view;

import eelk.koguja.lib.search.BaptismExpression;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Simple search of baptisms: surname and given name of the baptised person.
 */
public class VBaptismSearchSimple extends VIndividualSearchSimple<BaptismExpression> {

	public VBaptismSearchSimple(Composite parent) {
		this(parent, SWT.NONE);
	}

	public VBaptismSearchSimple(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	public BaptismExpression createExp() {
		return new BaptismExpression();
	}

	@Override
	public VMain.SearchMode getMode() {
		return VMain.SearchMode.BAPTISM;
	}
}
