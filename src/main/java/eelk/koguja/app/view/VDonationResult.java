/*
 * Fills the donation search result table with eight columns, with cell text from getColumnText and
 * sort keys from getSortValue. Before the rows reach the base class, setResults makes sure every
 * type id in them has a name in typeNames and reloads the whole type list when one is missing.
 * Type and congregation names come from the row when it carries them and otherwise from the
 * lookups, and the donor column depends on who the donation came from.
 */
package eelk.koguja.app.view;

import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.dao.MCongregation;
import eelk.koguja.lib.dao.MDonationType;
import eelk.koguja.lib.model.BusinessObject;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomDonation;
import eelk.koguja.lib.model.DomDonationType;
import eelk.koguja.lib.search.DonationResult;
import eelk.koguja.lib.search.Result;
import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.Util;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Results of the donation search. A search row has only the ids of the
 * donation type and the congregation: their names come from the list of
 * donation types and from the congregations cached at login.
 */
public class VDonationResult extends VResult {
	private static final Logger logger = LogManager.getLogger(VDonationResult.class);

	/**
	 * The order of these keys fixes the column indexes used by getColumnText and getSortValue: 0
	 * is the document number and 7 is the user who last modified the row.
	 */
	private static final String[] COLUMNS = {
		"VDonationResult.colDocNr",
		"VDonationResult.colDate",
		"VDonationResult.colDonor",
		"VDonationResult.colAmount",
		"VDonationResult.colType",
		"VDonationResult.colCongregation",
		"VDonationResult.colModifiedOn",
		"VDonationResult.colModifiedBy"
	};

	/** names of the donation types by id */
	private Map<Integer, String> typeNames;

	public VDonationResult(Composite parent) {
		this(parent, SWT.NONE);
	}

	public VDonationResult(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected String[] getColumnKeys() {
		return COLUMNS;
	}

	/**
	 * Loads the names of the donation types when a row has a type not yet known.
	 */
	@Override
	public void setResults(List<? extends Result> found, ResultMode mode) {
		if (found != null)
			loadTypeNames(found);
		super.setResults(found, mode);
	}

	/**
	 * Reloads when the map is still null or any row has a type id not in it: rows with types 3 and
	 * 5 against a map holding only 3 force a reload. Rows with no type id never force one.
	 */
	private void loadTypeNames(List<? extends Result> found) {
		boolean unknown = typeNames == null;
		for (Result r : found) {
			Integer typeId = ((DonationResult) r).getTypeId();
			if (typeId != null && (typeNames == null || !typeNames.containsKey(typeId)))
				unknown = true;
		}
		if (!unknown)
			return;
		try {
			Map<Integer, String> names = new HashMap<Integer, String>();
			for (DomDonationType t : MDonationType.listDonationTypes(false))
				names.put(t.getId(), t.getName());
			// Replaced only after the full list has been read, so after an SQL error the old map
			// stays, possibly null, and unknown types show as empty text.
			typeNames = names;
		} catch (SQLException e) {
			Session.rollback();
			SwtExceptionHandler.instance().Ex(e, logger, Resources.getErrString("Load"));
		}
	}

	private String typeName(DonationResult r) {
		if (r.getTypeName() != null)
			return r.getTypeName();
		// Without a type id or the map, the type shows as empty text.
		if (r.getTypeId() == null || typeNames == null)
			return "";
		return Util.d(typeNames.get(r.getTypeId()));
	}

	private static String congregationName(DonationResult r) {
		if (r.getCongregationName() != null)
			return r.getCongregationName();
		if (r.getCongregationId() == null)
			return "";
		// Looks the id up in the congregations MCongregation keeps through getCashed; an id it
		// does not return gives empty text.
		DomCongregation c = MCongregation.instance().getCashed(r.getCongregationId());
		return c == null ? "" : c.getName();
	}

	/**
	 * @return the donor: the person, the group or the word for an anonymous donor
	 */
	private static String donor(DonationResult r) {
		Integer from = r.getDonationFrom();
		if (from == null)
			return "";
		switch (from.intValue()) {
		case DomDonation.P_DONATOR_PERSON:
			return name(r.getPersonFirstName(), r.getPersonLastName());
		case DomDonation.P_DONATOR_GROUP:
			return Util.d(r.getGroupName());
		case DomDonation.P_DONATOR_ANON:
			return Resources.getString("VDonationResult.Anonymous");
		default:
			// An unknown donationFrom value gives an empty donor.
			return "";
		}
	}

	@Override
	protected String getColumnText(Result result, int column) {
		DonationResult r = (DonationResult) result;
		switch (column) {
		case 0:
			return r.getDocNr();
		case 1:
			return Util.dateToStr(r.getDonationDate());
		case 2:
			return donor(r);
		case 3:
			return Util.bigDecimalToStr(r.getAmount());
		case 4:
			return typeName(r);
		case 5:
			return congregationName(r);
		case 6:
			return Util.dateToStr(r.getModified_on());
		case 7:
			return r.getModified_by();
		default:
			return "";
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected Comparable getSortValue(Result result, int column) {
		DonationResult r = (DonationResult) result;
		// Columns 0, 1, 3 and 6 sort by their raw values, so dates and amounts sort by value and
		// not by their text; the other columns sort by the text shown.
		switch (column) {
		case 0:
			return r.getDocNr();
		case 1:
			return r.getDonationDate();
		case 3:
			return r.getAmount();
		case 6:
			return r.getModified_on();
		default:
			return getColumnText(result, column);
		}
	}

	@Override
	protected boolean isOfKind(BusinessObject object) {
		// Only donations count as objects of this result list.
		return object instanceof DomDonation;
	}
}
