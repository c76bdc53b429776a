/*
 * Wraps a DomBaptism built from one row of the baptism search and exposes the list columns through
 * getters. FIELDS is the single list of columns. getFields turns it into text for the query's
 * select list, and the ResultSet constructor passes it to DomBaptism so that only those columns
 * are read. fromResultSet turns the remaining rows into a list.
 */
package eelk.koguja.lib.search;

import eelk.koguja.lib.model.DomBaptism;
import eelk.koguja.lib.util.Util;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * One row of the baptism search (f_search_baptism).
 */
public class BaptismResult extends Result
{
    private static final Set<String> FIELDS = Util.createStringSet("id", "doc_nr", "state", "congregation_name",
        "event_date", "event_date_fuzzy_end", "person_lastname", "person_firstname", "person_birthdate", "person_code");

    /**
     * Source of every getter below; each one only delegates to it.
     */
    private final DomBaptism baptism;

    public BaptismResult(ResultSet rs) throws SQLException
    {
        this(new DomBaptism(rs, FIELDS));
    }

    public BaptismResult(DomBaptism baptism)
    {
        this.baptism = baptism;
        // The result takes the baptism's id as its own, so a row and its baptism share one
        // identifier.
        setId(baptism.getId());
    }

    /**
     * @return the columns that search selects; each is a column that DomBaptism (or DomEvent) reads by name
     */
    public static String getFields()
    {
        return Util.setToStr(FIELDS);
    }

    public static List<BaptismResult> fromResultSet(ResultSet rs) throws SQLException
    {
        List<BaptismResult> result = new ArrayList<BaptismResult>();
        // Starts from the cursor's current position and leaves the ResultSet open; with no rows
        // left, the result is an empty list.
        while (rs.next())
        {
            result.add(new BaptismResult(rs));
        }
        return result;
    }

    public String getDocNr()
    {
        return baptism.getDocNr();
    }

    /**
     * @return DomEvent.REGISTERED, READY, COMPLETED or CANCELLED
     */
    public Integer getState()
    {
        return baptism.getState();
    }

    public String getCongregationName()
    {
        return baptism.getCongregationName();
    }

    public Date getEventDate()
    {
        return baptism.getEventDate();
    }

    public Date getEventFuzzyDate()
    {
        return baptism.getEventFuzzyDate();
    }

    public String getPersonLastName()
    {
        return baptism.getPersonLastName();
    }

    public String getPersonFirstName()
    {
        return baptism.getPersonFirstName();
    }

    public Date getPersonBirthDate()
    {
        return baptism.getPersonBirthDate();
    }

    public String getPersonCode()
    {
        return baptism.getPersonCode();
    }
}
