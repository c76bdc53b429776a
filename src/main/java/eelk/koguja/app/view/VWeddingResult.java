/*
 * Describes the wedding search result table for VResult: the column header keys, the text shown in
 * each cell and the value each column sorts by, for rows that are WeddingResult objects. The order
 * of COLUMNS fixes the column indices, so cases 0 to 7 in both switches must follow that order.
 */
package eelk.koguja.app.view;

import eelk.koguja.lib.model.BusinessObject;
import eelk.koguja.lib.model.DomEvent;
import eelk.koguja.lib.model.DomEventState;
import eelk.koguja.lib.model.DomWedding;
import eelk.koguja.lib.search.Result;
import eelk.koguja.lib.search.WeddingResult;
import eelk.koguja.lib.util.Util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Results of the wedding search.
 */
public class VWeddingResult extends VResult {

	private static final String[] COLUMNS = {
		"VWeddingResult.colDocNr",
		"VWeddingResult.colBride",
		"VWeddingResult.colBrideBirthDate",
		"VWeddingResult.colGroom",
		"VWeddingResult.colGroomBirthDate",
		"VWeddingResult.colEventDate",
		"VWeddingResult.colState",
		"VWeddingResult.colCongregation"
	};

	public VWeddingResult(Composite parent) {
		this(parent, SWT.NONE);
	}

	public VWeddingResult(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected String[] getColumnKeys() {
		return COLUMNS;
	}

	@Override
	protected String getColumnText(Result result, int column) {
		// Casts without a check, so every row passed here must be a WeddingResult.
		WeddingResult r = (WeddingResult) result;
		switch (column) {
		case 0:
			return r.getDocNr();
		case 1:
			// Shows first and last name together, while getSortValue sorts this column by last
			// name only.
			return name(r.getBrideFirstName(), r.getBrideLastName());
		case 2:
			return Util.dateToStr(r.getBrideBirthdate());
		case 3:
			return name(r.getGroomFirstName(), r.getGroomLastName());
		case 4:
			return Util.dateToStr(r.getGroomBirthdate());
		case 5:
			// The cell is shown from the event date and its fuzzy date, but the column is sorted
			// by the event date alone.
			return dateText(r.getEventDate(), r.getEventFuzzyDate());
		case 6:
			return DomEventState.nameOf(DomEvent.WEDDING, r.getState());
		case 7:
			return r.getCongregationName();
		default:
			return "";
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected Comparable getSortValue(Result result, int column) {
		WeddingResult r = (WeddingResult) result;
		switch (column) {
		case 0:
			return r.getDocNr();
		case 1:
			return r.getBrideLastName();
		case 2:
			return r.getBrideBirthdate();
		case 3:
			return r.getGroomLastName();
		case 4:
			return r.getGroomBirthdate();
		case 5:
			return r.getEventDate();
		case 6:
			// Sorts by the stored state value, not by the name that DomEventState.nameOf shows for
			// it.
			return r.getState();
		case 7:
			return r.getCongregationName();
		default:
			return null;
		}
	}

	@Override
	protected boolean isOfKind(BusinessObject object) {
		return object instanceof DomWedding;
	}
}
