/*
 * Defines the person search result table for VResult: header keys, shown text and sort value are
 * all chosen by the same column index, and isOfKind limits the removal of rows on deletion to
 * persons.
 */
package eelk.koguja.app.view;

import eelk.koguja.lib.model.BusinessObject;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.search.PersonResult;
import eelk.koguja.lib.search.Result;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Results of the person search.
 */
public class VPersonResult extends VResult {

	private static final String[] COLUMNS = {
		"VPersonResult.colLastName",
		"VPersonResult.colFirstName",
		"VPersonResult.colMaidenName",
		"VPersonResult.colCode",
		"VPersonResult.colSex",
		"VPersonResult.colBirthDate",
		"VPersonResult.colDeathDate"
	};

	public VPersonResult(Composite parent) {
		this(parent, SWT.NONE);
	}

	public VPersonResult(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected String[] getColumnKeys() {
		return COLUMNS;
	}

	@Override
	protected String getColumnText(Result result, int column) {
		PersonResult r = (PersonResult) result;
		switch (column) {
		case 0:
			return r.getLastName();
		case 1:
			return r.getFirstName();
		case 2:
			return r.getMaidenName();
		case 3:
			return r.getCode();
		case 4:
			// sexText gives an empty text for null or any code other than DomPerson.MALE and
			// FEMALE, while sorting uses the raw number.
			return sexText(r.getSex());
		case 5:
			// Birth and death dates show the period end after " - " when fuzzy, but sort on the
			// start date only.
			return dateText(r.getBirthDate(), r.getBirthDateFuzzyEnd());
		case 6:
			return dateText(r.getDeathDate(), r.getDeathDateFuzzyEnd());
		default:
			return "";
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected Comparable getSortValue(Result result, int column) {
		PersonResult r = (PersonResult) result;
		switch (column) {
		case 0:
			return r.getLastName();
		case 1:
			return r.getFirstName();
		case 2:
			return r.getMaidenName();
		case 3:
			return r.getCode();
		case 4:
			return r.getSex();
		case 5:
			return r.getBirthDate();
		case 6:
			return r.getDeathDate();
		default:
			return null;
		}
	}

	@Override
	protected boolean isOfKind(BusinessObject object) {
		// Without this check, deleting another kind of object with the same id would also drop a
		// person row.
		return object instanceof DomPerson;
	}
}
