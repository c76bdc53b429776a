/*
 * Wraps one wedding search row in a DomWedding and exposes document, state, congregation, event
 * dates and the bride's and groom's names and birth dates through getters. FIELDS shares its first
 * six columns with the other event results and replaces the person columns with bride_ and groom_
 * ones. getFields gives the set as text for the search, and the ResultSet constructor passes the
 * same set to DomWedding.
 */
package eelk.koguja.lib.search;

import eelk.koguja.lib.model.DomWedding;
import eelk.koguja.lib.util.Util;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * One row of the wedding search (f_search_wedding).
 */
public class WeddingResult extends Result
{
    private static final Set<String> FIELDS = Util.createStringSet("id", "doc_nr", "state", "congregation_name",
        "event_date", "event_date_fuzzy_end", "bride_lastname", "bride_firstname", "bride_birthdate", "groom_lastname",
        "groom_firstname", "groom_birthdate");

    private final DomWedding wedding;

    public WeddingResult(ResultSet rs) throws SQLException
    {
        // Does not call next itself; the caller positions the cursor first, as fromResultSet does.
        this(new DomWedding(rs, FIELDS));
    }

    public WeddingResult(DomWedding wedding)
    {
        this.wedding = wedding;
        // setId copies the wedding's id into the inherited Result.
        setId(wedding.getId());
    }

    /**
     * @return the columns that search selects; each is a column that DomWedding (or DomEvent) reads by name
     */
    public static String getFields()
    {
        return Util.setToStr(FIELDS);
    }

    public static List<WeddingResult> fromResultSet(ResultSet rs) throws SQLException
    {
        List<WeddingResult> result = new ArrayList<WeddingResult>();
        // Each call to next moves to the following row. When it returns false, the list, possibly
        // empty, is returned with rs still open.
        while (rs.next())
        {
            result.add(new WeddingResult(rs));
        }
        return result;
    }

    public String getDocNr()
    {
        return wedding.getDocNr();
    }

    /**
     * @return DomEvent.REGISTERED, READY, COMPLETED or CANCELLED
     */
    public Integer getState()
    {
        return wedding.getState();
    }

    public String getCongregationName()
    {
        return wedding.getCongregationName();
    }

    public Date getEventDate()
    {
        return wedding.getEventDate();
    }

    public Date getEventFuzzyDate()
    {
        return wedding.getEventFuzzyDate();
    }

    public String getBrideLastName()
    {
        return wedding.getBrideLastName();
    }

    public String getBrideFirstName()
    {
        return wedding.getBrideFirstName();
    }

    public Date getBrideBirthdate()
    {
        return wedding.getBrideBirthdate();
    }

    public String getGroomLastName()
    {
        return wedding.getGroomLastName();
    }

    public String getGroomFirstName()
    {
        return wedding.getGroomFirstName();
    }

    public Date getGroomBirthdate()
    {
        return wedding.getGroomBirthdate();
    }
}
