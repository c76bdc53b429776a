/*
 * Simple search form of the funeral mode: it takes its fields from VIndividualSearchSimple and
 * only supplies the FUNERAL mode and a funeral expression for its searches.
 */
package eelk.koguja.app.view;

import eelk.koguja.lib.search.FuneralExpression;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Simple search of funerals: surname and given name of the deceased.
 */
public class VFuneralSearchSimple extends VIndividualSearchSimple<FuneralExpression> {

	public VFuneralSearchSimple(Composite parent) {
		this(parent, SWT.NONE);
	}

	public VFuneralSearchSimple(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	public FuneralExpression createExp() {
		// Returns a new expression on each call, so an expression filled for one search is not
		// changed by the next.
		return new FuneralExpression();
	}

	@Override
	public VMain.SearchMode getMode() {
		return VMain.SearchMode.FUNERAL;
	}
}
