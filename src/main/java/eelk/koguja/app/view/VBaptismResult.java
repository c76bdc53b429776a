/*
 * Adapts baptism search results to VResult's table: eight column keys and, for each column index,
 * a display text and a separate sort value. Both switches read a BaptismResult in the same column
 * order as COLUMNS, so adding or moving a column means changing all three in step.
 */
package eelk.koguja.app.view;

import eelk.koguja.lib.model.BusinessObject;
import eelk.koguja.lib.model.DomBaptism;
import eelk.koguja.lib.model.DomEvent;
import eelk.koguja.lib.model.DomEventState;
import eelk.koguja.lib.search.BaptismResult;
import eelk.koguja.lib.search.Result;
import eelk.koguja.lib.util.Util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Results of the baptism search.
 */
public class VBaptismResult extends VResult {

	/**
	 * The position of each key is the column index used in getColumnText and getSortValue.
	 */
	private static final String[] COLUMNS = {
		"VBaptismResult.colDocNr",
		"VBaptismResult.colLastName",
		"VBaptismResult.colFirstName",
		"VBaptismResult.colBirthDate",
		"VBaptismResult.colCode",
		"VBaptismResult.colEventDate",
		"VBaptismResult.colState",
		"VBaptismResult.colCongregation"
	};

	public VBaptismResult(Composite parent) {
		this(parent, SWT.NONE);
	}

	public VBaptismResult(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected String[] getColumnKeys() {
		return COLUMNS;
	}

	@Override
	protected String getColumnText(Result result, int column) {
		BaptismResult r = (BaptismResult) result;
		switch (column) {
		case 0:
			return r.getDocNr();
		case 1:
			return r.getPersonLastName();
		case 2:
			return r.getPersonFirstName();
		case 3:
			return Util.dateToStr(r.getPersonBirthDate());
		case 4:
			return r.getPersonCode();
		case 5:
			// The shown text combines the exact and fuzzy event dates, but sorting uses only
			// getEventDate, so the fuzzy part has no effect on the order.
			return dateText(r.getEventDate(), r.getEventFuzzyDate());
		case 6:
			// The state code is turned into a name for the baptism event type; sorting uses the
			// raw code instead.
			return DomEventState.nameOf(DomEvent.BAPTISM, r.getState());
		case 7:
			return r.getCongregationName();
		default:
			return "";
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected Comparable getSortValue(Result result, int column) {
		BaptismResult r = (BaptismResult) result;
		switch (column) {
		case 0:
			return r.getDocNr();
		case 1:
			return r.getPersonLastName();
		case 2:
			return r.getPersonFirstName();
		case 3:
			// Returns the Date rather than the formatted text, so the order follows Date's
			// comparison rather than the order of the shown strings.
			return r.getPersonBirthDate();
		case 4:
			return r.getPersonCode();
		case 5:
			return r.getEventDate();
		case 6:
			return r.getState();
		case 7:
			return r.getCongregationName();
		default:
			// An index outside the eight columns has no sort value.
			return null;
		}
	}

	@Override
	protected boolean isOfKind(BusinessObject object) {
		// False for null and for any object that is not a DomBaptism.
		return object instanceof DomBaptism;
	}
}
