/*
 * Wraps one funeral search row in a DomFuneral and reads its columns through getters. FIELDS lists
 * the same columns as the confirmation result plus death_time. getFields returns it as text for
 * the search, and the ResultSet constructor gives the same set to DomFuneral, which keeps the
 * query and the reader in step. fromResultSet turns each remaining row into a result.
 */
package eelk.koguja.lib.search;

import eelk.koguja.lib.model.DomFuneral;
import eelk.koguja.lib.util.Util;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * One row of the funeral search (f_search_funeral).
 */
public class FuneralResult extends Result
{
    /**
     * A new getter's column belongs here, since this set is both the select list and what
     * DomFuneral is given.
     */
    private static final Set<String> FIELDS = Util.createStringSet("id", "doc_nr", "state", "congregation_name",
        "event_date", "event_date_fuzzy_end", "person_lastname", "person_firstname", "person_birthdate", "person_code",
        "death_time");

    private final DomFuneral funeral;

    public FuneralResult(ResultSet rs) throws SQLException
    {
        this(new DomFuneral(rs, FIELDS));
    }

    public FuneralResult(DomFuneral funeral)
    {
        this.funeral = funeral;
        // Records the funeral's id in the inherited Result through setId.
        setId(funeral.getId());
    }

    /**
     * @return the columns that search selects; each is a column that DomFuneral (or DomEvent) reads by name
     */
    public static String getFields()
    {
        return Util.setToStr(FIELDS);
    }

    public static List<FuneralResult> fromResultSet(ResultSet rs) throws SQLException
    {
        List<FuneralResult> result = new ArrayList<FuneralResult>();
        // Each pass advances the cursor once, and an empty or exhausted set yields an empty list.
        // An SQLException from any row ends the loop and discards the rows built so far.
        while (rs.next())
        {
            result.add(new FuneralResult(rs));
        }
        return result;
    }

    public String getDocNr()
    {
        return funeral.getDocNr();
    }

    /**
     * @return DomEvent.REGISTERED, READY, COMPLETED or CANCELLED
     */
    public Integer getState()
    {
        return funeral.getState();
    }

    public String getCongregationName()
    {
        return funeral.getCongregationName();
    }

    public Date getEventDate()
    {
        return funeral.getEventDate();
    }

    public Date getEventFuzzyDate()
    {
        return funeral.getEventFuzzyDate();
    }

    public String getPersonLastName()
    {
        return funeral.getPersonLastName();
    }

    public String getPersonFirstName()
    {
        return funeral.getPersonFirstName();
    }

    public Date getPersonBirthDate()
    {
        return funeral.getPersonBirthDate();
    }

    public String getPersonCode()
    {
        return funeral.getPersonCode();
    }

    public Date getDeathDate()
    {
        return funeral.getDeathDate();
    }
}
