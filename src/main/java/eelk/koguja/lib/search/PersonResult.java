/*
 * Wraps one person search row in a DomPerson and exposes names, code, sex and the birth and death
 * dates through getters. FIELDS names the columns. getFields gives them as text for the search,
 * and the ResultSet constructor gives the same set to DomPerson. fromResultSet builds one result
 * for each remaining row, and the ResultSet constructor passes a null address.
 */
package eelk.koguja.lib.search;

import eelk.koguja.lib.model.DomAddress;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.util.Util;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * One row of the person search (f_search_person_test, f_search_person_relatives).
 */
public class PersonResult extends Result
{
    /**
     * Birth and death each have a date column and a fuzzy_end column, read by separate getters.
     */
    private static final Set<String> FIELDS = Util.createStringSet("id", "lastname", "firstname", "maiden_name",
        "code", "sex", "birthdate", "birthdate_fuzzy_end", "deathdate", "deathdate_fuzzy_end");

    private final DomPerson person;

    public PersonResult(ResultSet rs) throws SQLException
    {
        this(new DomPerson(rs, FIELDS), null);
    }

    /**
     * @param person the person
     * @param address the person's address, or null (not shown in the results)
     */
    public PersonResult(DomPerson person, DomAddress address)
    {
        this.person = person;
        // setId stores the person's id in the inherited Result.
        setId(person.getId());
    }

    /**
     * @return the columns that search selects; each is a column that DomPerson reads by name
     */
    public static String getFields()
    {
        return Util.setToStr(FIELDS);
    }

    public static List<PersonResult> fromResultSet(ResultSet rs) throws SQLException
    {
        List<PersonResult> result = new ArrayList<PersonResult>();
        // Reads forward from the current cursor position to the end; an empty set gives an empty
        // list, and rs is not closed.
        while (rs.next())
        {
            result.add(new PersonResult(rs));
        }
        return result;
    }

    public String getLastName()
    {
        return person.getLastName();
    }

    public String getFirstName()
    {
        return person.getFirstName();
    }

    public String getMaidenName()
    {
        return person.getMaidenName();
    }

    public String getCode()
    {
        return person.getCode();
    }

    public Integer getSex()
    {
        return person.getSex();
    }

    public Date getBirthDate()
    {
        return person.getBirthDate();
    }

    public Date getBirthDateFuzzyEnd()
    {
        return person.getBirthDateFuzzyEnd();
    }

    public Date getDeathDate()
    {
        return person.getDeathDate();
    }

    public Date getDeathDateFuzzyEnd()
    {
        return person.getDeathDateFuzzyEnd();
    }
}
