package eelk.koguja.lib.search;

import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomDonation;
import eelk.koguja.lib.model.DomDonationType;
import eelk.koguja.lib.util.Util;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * One row of the donation search (f_search_donation, f_search_donation_history).
 */
public class DonationResult extends Result
{
    private static final Set<String> FIELDS = Util.createStringSet("id", "doc_nr", "type_id", "donation_from",
        "person_lastname", "person_firstname", "group_name", "congregation_id", "donation_date", "amount",
        "modified_on", "modified_by");

    private final DomDonation donation;
    private final String typeName;
    private final String congregationName;

    public DonationResult(ResultSet rs) throws SQLException
    {
        this(new DomDonation(rs, FIELDS), null, null);
    }

    /**
     * @param donation the donation
     * @param type its donation type, or null
     * @param congregation its congregation, or null
     */
    public DonationResult(DomDonation donation, DomDonationType type, DomCongregation congregation)
    {
        this.donation = donation;
        this.typeName = type == null ? null : type.getName();
        this.congregationName = congregation == null ? null : congregation.getName();
        setId(donation.getId());
        setModified_on(donation.getModified_on());
        setModified_by(donation.getModified_by());
    }

    /**
     * @return the columns that search selects; each is a column that DomDonation reads by name
     */
    public static String getFields()
    {
        return Util.setToStr(FIELDS);
    }

    public static List<DonationResult> fromResultSet(ResultSet rs) throws SQLException
    {
        List<DonationResult> result = new ArrayList<DonationResult>();
        while (rs.next())
        {
            result.add(new DonationResult(rs));
        }
        return result;
    }

    public String getDocNr()
    {
        return donation.getDocNr();
    }

    public Integer getTypeId()
    {
        return donation.getTypeId();
    }

    /**
     * @return name of the type given on creation; null for a search row (which has only the type id)
     */
    public String getTypeName()
    {
        return typeName;
    }

    /**
     * @return DomDonation.P_DONATOR_PERSON, P_DONATOR_GROUP or P_DONATOR_ANON
     */
    public Integer getDonationFrom()
    {
        return donation.getDonationFrom();
    }

    public String getPersonLastName()
    {
        return donation.getPersonLastName();
    }

    public String getPersonFirstName()
    {
        return donation.getPersonFirstName();
    }

    public String getGroupName()
    {
        return donation.getGroupName();
    }

    public Integer getCongregationId()
    {
        return donation.getCongregationId();
    }

    /**
     * @return name of the congregation given on creation; null for a search row (which has only the congregation id)
     */
    public String getCongregationName()
    {
        return congregationName;
    }

    public Date getDonationDate()
    {
        return donation.getDonationDate();
    }

    public BigDecimal getAmount()
    {
        return donation.getAmount();
    }
}
