/*
 * Wraps one confirmation search row in a DomConfirmation and exposes its columns through read-only
 * getters. The static FIELDS set does double duty. getFields turns it into the column list for the
 * search, and the ResultSet constructor hands the same set to DomConfirmation, so a column added
 * in one place is added in both. fromResultSet walks a result set row by row and builds one result
 * per row.
 */
package eelk.koguja.lib.search;

import eelk.koguja.lib.model.DomConfirmation;
import eelk.koguja.lib.util.Util;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * One row of the confirmation search (f_search_confirmation).
 */
public class ConfirmationResult extends Result
{
    /**
     * A new getter's column belongs here too, or getFields does not list it and DomConfirmation is
     * not given it.
     */
    private static final Set<String> FIELDS = Util.createStringSet("id", "doc_nr", "state", "congregation_name",
        "event_date", "event_date_fuzzy_end", "person_lastname", "person_firstname", "person_birthdate", "person_code");

    private final DomConfirmation confirmation;

    public ConfirmationResult(ResultSet rs) throws SQLException
    {
        // Does not call next itself; the caller positions the cursor first, as fromResultSet does.
        this(new DomConfirmation(rs, FIELDS));
    }

    public ConfirmationResult(DomConfirmation confirmation)
    {
        this.confirmation = confirmation;
        // Records the confirmation's id in the inherited Result through setId.
        setId(confirmation.getId());
    }

    /**
     * @return the columns that search selects; each is a column that DomConfirmation (or DomEvent) reads by name
     */
    public static String getFields()
    {
        return Util.setToStr(FIELDS);
    }

    public static List<ConfirmationResult> fromResultSet(ResultSet rs) throws SQLException
    {
        List<ConfirmationResult> result = new ArrayList<ConfirmationResult>();
        // Starts with rs.next(), so the cursor must be before the first wanted row; it consumes
        // the rest of the set, leaves rs open, and an empty set gives an empty list.
        while (rs.next())
        {
            result.add(new ConfirmationResult(rs));
        }
        return result;
    }

    public String getDocNr()
    {
        return confirmation.getDocNr();
    }

    /**
     * @return DomEvent.REGISTERED, READY, COMPLETED or CANCELLED
     */
    public Integer getState()
    {
        return confirmation.getState();
    }

    public String getCongregationName()
    {
        return confirmation.getCongregationName();
    }

    public Date getEventDate()
    {
        return confirmation.getEventDate();
    }

    public Date getEventFuzzyDate()
    {
        return confirmation.getEventFuzzyDate();
    }

    public String getPersonLastName()
    {
        return confirmation.getPersonLastName();
    }

    public String getPersonFirstName()
    {
        return confirmation.getPersonFirstName();
    }

    public Date getPersonBirthDate()
    {
        return confirmation.getPersonBirthDate();
    }

    public String getPersonCode()
    {
        return confirmation.getPersonCode();
    }
}
