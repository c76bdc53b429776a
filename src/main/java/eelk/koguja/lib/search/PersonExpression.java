/*
 * Defines the person search criteria: personal code, membership flags, birth day and month ranges,
 * address, comment and group. It also covers donation amount, date and type, death date, event
 * type and date, and attribute lists. The constructor registers these twenty-three after the
 * superclass constructors have registered fourteen event and six individual criteria, forty-three
 * in all. Several system names overlap those of other expressions with a different value type, so
 * a name alone does not fix the type across classes.
 */
package eelk.koguja.lib.search;

import java.sql.Date;

/**
 * Search criteria of persons (MPerson.search, f_search_person_test). Of the event criteria it inherits only
 * congregation and the individual ones are used.
 */
public class PersonExpression extends IndividualEventExpression
{
    /**
     * code is a String criterion, unlike the Integer ids used for group and donationType.
     */
    public Criterion<String> code = new Criterion<String>("code", "PersonExpression.code", String.class);
    // false (not null) when not chosen: MPerson.search reads them as boolean
    public Criterion<Boolean> fullMemberLastYear = new Criterion<Boolean>("fullMemberLastYear", "PersonExpression.fullMemberLastYear", Boolean.class, Boolean.FALSE);
    public Criterion<Boolean> fullMemberThisYear = new Criterion<Boolean>("fullMemberThisYear", "PersonExpression.fullMemberThisYear", Boolean.class, Boolean.FALSE);
    /**
     * Day and month bounds are Integer criteria, separate from the birthDate Date criterion
     * inherited from IndividualEventExpression.
     */
    public Criterion<Integer> dayOfBirthFrom = new Criterion<Integer>("dayOfBirthFrom", "PersonExpression.dayOfBirthFrom", Integer.class);
    public Criterion<Integer> dayOfBirthTo = new Criterion<Integer>("dayOfBirthTo", "PersonExpression.dayOfBirthTo", Integer.class);
    public Criterion<Integer> monthOfBirthFrom = new Criterion<Integer>("monthOfBirthFrom", "PersonExpression.monthOfBirthFrom", Integer.class);
    public Criterion<Integer> monthOfBirthTo = new Criterion<Integer>("monthOfBirthTo", "PersonExpression.monthOfBirthTo", Integer.class);
    public Criterion<String> city = new Criterion<String>("city", "PersonExpression.city", String.class);
    public Criterion<String> postcode = new Criterion<String>("postcode", "PersonExpression.postcode", String.class);
    public Criterion<String> comment = new Criterion<String>("comment", "PersonExpression.comment", String.class);
    /**
     * group is an Integer id criterion; neither superclass declares a group of its own.
     */
    public Criterion<Integer> group = new Criterion<Integer>("group", "PersonExpression.group", Integer.class);
    /**
     * Here donationFrom is a Float amount bound, while DonationExpression.donationFrom is an
     * Integer donor kind; the two share a system name but not a type.
     */
    public Criterion<Float> donationFrom = new Criterion<Float>("donationFrom", "PersonExpression.donationFrom", Float.class);
    public Criterion<Float> donationTo = new Criterion<Float>("donationTo", "PersonExpression.donationTo", Float.class);
    public Criterion<Date> donationDateFrom = new Criterion<Date>("donationDateFrom", "PersonExpression.donationDateFrom", Date.class);
    public Criterion<Date> donationDateTo = new Criterion<Date>("donationDateTo", "PersonExpression.donationDateTo", Date.class);
    public Criterion<Integer> donationType = new Criterion<Integer>("donationType", "PersonExpression.donationType", Integer.class);
    public Criterion<Date> deathDateFrom = new Criterion<Date>("deathDateFrom", "PersonExpression.deathDateFrom", Date.class);
    public Criterion<Date> deathDateTo = new Criterion<Date>("deathDateTo", "PersonExpression.deathDateTo", Date.class);
    public Criterion<Integer> eventType = new Criterion<Integer>("eventType", "PersonExpression.eventType", Integer.class);
    /**
     * eventDateFrom and eventDateTo are distinct from the inherited eventDateStart and
     * eventDateEnd and have their own system names and label keys.
     */
    public Criterion<Date> eventDateFrom = new Criterion<Date>("eventDateFrom", "PersonExpression.eventDateFrom", Date.class);
    public Criterion<Date> eventDateTo = new Criterion<Date>("eventDateTo", "PersonExpression.eventDateTo", Date.class);
    /** attribute ids separated by ";" */
    public Criterion<String> positiveAttributes = new Criterion<String>("positiveAttributes", "PersonExpression.positiveAttributes", String.class);
    /** attribute ids separated by ";" */
    public Criterion<String> negativeAttributes = new Criterion<String>("negativeAttributes", "PersonExpression.negativeAttributes", String.class);

    /**
     * Runs after both superclass constructors, so these come last; a new field needs a call here
     * or it is never registered.
     */
    public PersonExpression()
    {
        addCriterion(code);
        addCriterion(fullMemberLastYear);
        addCriterion(fullMemberThisYear);
        addCriterion(dayOfBirthFrom);
        addCriterion(dayOfBirthTo);
        addCriterion(monthOfBirthFrom);
        addCriterion(monthOfBirthTo);
        addCriterion(city);
        addCriterion(postcode);
        addCriterion(comment);
        addCriterion(group);
        addCriterion(donationFrom);
        addCriterion(donationTo);
        addCriterion(donationDateFrom);
        addCriterion(donationDateTo);
        addCriterion(donationType);
        addCriterion(deathDateFrom);
        addCriterion(deathDateTo);
        addCriterion(eventType);
        addCriterion(eventDateFrom);
        addCriterion(eventDateTo);
        addCriterion(positiveAttributes);
        addCriterion(negativeAttributes);
    }
}
