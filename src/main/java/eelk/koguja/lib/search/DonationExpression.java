/*
 * Holds the donation search criteria as public Criterion fields, each named by a system name, a
 * resource key for its label and a value class. The constructor registers every field with the
 * Expression base through addCriterion, so a new criterion needs both a field and an addCriterion
 * call. DonorCriterion replaces the default text of the donor kind with the words of the search
 * form's radio buttons.
 */
package eelk.koguja.lib.search;

import eelk.koguja.lib.model.DomDonation;
import eelk.koguja.lib.util.Resources;

import java.sql.Date;

/**
 * Search criteria of donations (MDonation.search, f_search_donation and f_search_donation_history).
 */
public class DonationExpression extends Expression
{
    /** donor: DomDonation.P_DONATOR_PERSON, P_DONATOR_GROUP or P_DONATOR_ANON */
    public Criterion<Integer> donationFrom = new DonorCriterion();
    /**
     * The arguments are the system name, the resource key of the label (the nameKey of
     * StateCriterion's constructor) and the value class; the key follows the ClassName.field
     * pattern.
     */
    public Criterion<String> lastName = new Criterion<String>("lastName", "DonationExpression.lastName", String.class);
    public Criterion<String> firstName = new Criterion<String>("firstName", "DonationExpression.firstName", String.class);
    public Criterion<Integer> group = new Criterion<Integer>("group", "DonationExpression.group", Integer.class);
    public Criterion<Integer> congregation = new Criterion<Integer>("congregation", "DonationExpression.congregation", Integer.class);
    public Criterion<Date> dateFrom = new Criterion<Date>("dateFrom", "DonationExpression.dateFrom", Date.class);
    public Criterion<Date> dateTo = new Criterion<Date>("dateTo", "DonationExpression.dateTo", Date.class);
    public Criterion<Float> amountFrom = new Criterion<Float>("amountFrom", "DonationExpression.amountFrom", Float.class);
    public Criterion<Float> amountTo = new Criterion<Float>("amountTo", "DonationExpression.amountTo", Float.class);
    // false (not null) when not chosen: VDonationSearchAdvanced.loadExp reads it as boolean
    public Criterion<Boolean> searchHistory = new Criterion<Boolean>("searchHistory", "DonationExpression.searchHistory", Boolean.class, Boolean.FALSE);
    public Criterion<Date> historyFrom = new Criterion<Date>("historyFrom", "DonationExpression.historyFrom", Date.class);
    public Criterion<Date> historyTo = new Criterion<Date>("historyTo", "DonationExpression.historyTo", Date.class);

    /**
     * Registration order follows field order, and because this runs after the Expression
     * constructor, these come after anything the base registers itself.
     */
    public DonationExpression()
    {
        addCriterion(donationFrom);
        addCriterion(lastName);
        addCriterion(firstName);
        addCriterion(group);
        addCriterion(congregation);
        addCriterion(dateFrom);
        addCriterion(dateTo);
        addCriterion(amountFrom);
        addCriterion(amountTo);
        addCriterion(searchHistory);
        addCriterion(historyFrom);
        addCriterion(historyTo);
    }

    /**
     * Kind of donor, shown as the words of the search form's radio buttons.
     */
    private static class DonorCriterion extends Criterion<Integer>
    {
        DonorCriterion()
        {
            super("donationFrom", "DonationExpression.donationFrom", Integer.class);
        }

        @Override
        protected String valueToString(Integer v)
        {
            // Compares against the DomDonation constants; any code other than person or group, not
            // only P_DONATOR_ANON, falls through to the anonymous label. v is unboxed, so it must
            // be non-null here.
            if (v.intValue() == DomDonation.P_DONATOR_PERSON)
            {
                return Resources.getString("VDonationSearchAdvanced.rdbPerson");
            }
            if (v.intValue() == DomDonation.P_DONATOR_GROUP)
            {
                return Resources.getString("VDonationSearchAdvanced.rdbGroup");
            }
            return Resources.getString("VDonationSearchAdvanced.rdbAnonymus");
        }
    }
}
