/*
 * Defines the funeral search result table for VResult: COLUMNS gives the header keys,
 * getColumnText the shown text and getSortValue the value sorted on, all three chosen by the same
 * column index. isOfKind limits the removal of rows on deletion to funerals.
 */
package eelk.koguja.app.view;

import eelk.koguja.lib.model.BusinessObject;
import eelk.koguja.lib.model.DomEvent;
import eelk.koguja.lib.model.DomEventState;
import eelk.koguja.lib.model.DomFuneral;
import eelk.koguja.lib.search.FuneralResult;
import eelk.koguja.lib.search.Result;
import eelk.koguja.lib.util.Util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Results of the funeral search.
 */
public class VFuneralResult extends VResult {

	/**
	 * This order fixes the column indices used by both switch statements below; a new column needs
	 * a case in each.
	 */
	private static final String[] COLUMNS = {
		"VFuneralResult.colDocNr",
		"VFuneralResult.colLastName",
		"VFuneralResult.colFirstName",
		"VFuneralResult.colBirthDate",
		"VFuneralResult.colCode",
		"VFuneralResult.colDeathDate",
		"VFuneralResult.colEventDate",
		"VFuneralResult.colState",
		"VFuneralResult.colCongregation"
	};

	public VFuneralResult(Composite parent) {
		this(parent, SWT.NONE);
	}

	public VFuneralResult(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected String[] getColumnKeys() {
		return COLUMNS;
	}

	@Override
	protected String getColumnText(Result result, int column) {
		FuneralResult r = (FuneralResult) result;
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
			return Util.dateToStr(r.getDeathDate());
		case 6:
			// Shows the date, plus " - " and the end of its period when the date is fuzzy; sorting
			// on this column uses only the start date.
			return dateText(r.getEventDate(), r.getEventFuzzyDate());
		case 7:
			return DomEventState.nameOf(DomEvent.FUNERAL, r.getState());
		case 8:
			return r.getCongregationName();
		default:
			return "";
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected Comparable getSortValue(Result result, int column) {
		FuneralResult r = (FuneralResult) result;
		switch (column) {
		case 0:
			return r.getDocNr();
		case 1:
			return r.getPersonLastName();
		case 2:
			return r.getPersonFirstName();
		case 3:
			return r.getPersonBirthDate();
		case 4:
			return r.getPersonCode();
		case 5:
			return r.getDeathDate();
		case 6:
			return r.getEventDate();
		case 7:
			// Sorts on the raw state number rather than the name shown, so the order follows the
			// DomEvent state codes.
			return r.getState();
		case 8:
			return r.getCongregationName();
		default:
			return null;
		}
	}

	@Override
	protected boolean isOfKind(BusinessObject object) {
		return object instanceof DomFuneral;
	}
}
