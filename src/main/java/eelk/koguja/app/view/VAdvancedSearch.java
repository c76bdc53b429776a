package eelk.koguja.app.view;

import eelk.koguja.app.viewer.DomComboViewer;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.search.Expression;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Base of the advanced search forms: all the criteria of the mode, a
 * congregation choice and a list of standard searches.
 * @param <S> expression type of the search mode
 */
public abstract class VAdvancedSearch<S extends Expression> extends VSearch<S> {

	/** Congregation choice; the subclass creates it in initControls */
	protected DomComboViewer<DomCongregation> vwrCongregation;

	public VAdvancedSearch(Composite parent) {
		this(parent, SWT.NONE);
	}

	public VAdvancedSearch(Composite parent, int style) {
		super(parent, style);
		fillStandardList();
	}

	/**
	 * Fills the list of standard searches ({@link #getStandard()}).
	 */
	protected abstract void fillStandardList();

	/**
	 * Sets the congregations to choose from.
	 */
	public void setCongregations(List<DomCongregation> congregations) {
		vwrCongregation.setSource(congregations);
	}

	/**
	 * Sets the default values of the form.
	 */
	public void setDefaults() {
	}
}
