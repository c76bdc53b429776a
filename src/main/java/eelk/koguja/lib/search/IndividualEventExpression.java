/*
 * Adds person criteria on top of the shared event criteria: name, birth date, age range and sex.
 * They are registered after the fourteen inherited ones. SexCriterion shows a sex value with the
 * words of the form's check boxes.
 */
package eelk.koguja.lib.search;

import eelk.koguja.lib.util.Resources;

import java.sql.Date;

/**
 * Search criteria of the events of one person (baptism, confirmation, funeral) and of persons.
 */
public abstract class IndividualEventExpression extends EventExpression
{
    public Criterion<String> lastName = new Criterion<String>("lastName", "IndividualEventExpression.lastName", String.class);
    public Criterion<String> firstName = new Criterion<String>("firstName", "IndividualEventExpression.firstName", String.class);
    public Criterion<Date> birthDate = new Criterion<Date>("birthDate", "IndividualEventExpression.birthDate", Date.class);
    public Criterion<Integer> ageFrom = new Criterion<Integer>("ageFrom", "IndividualEventExpression.ageFrom", Integer.class);
    public Criterion<Integer> ageTo = new Criterion<Integer>("ageTo", "IndividualEventExpression.ageTo", Integer.class);
    /** 0 = male, 1 = female */
    public Criterion<Integer> sex = new SexCriterion();

    /**
     * Runs after EventExpression's constructor, so lastName and the rest follow the event criteria
     * in registration order.
     */
    public IndividualEventExpression()
    {
        addCriterion(lastName);
        addCriterion(firstName);
        addCriterion(birthDate);
        addCriterion(ageFrom);
        addCriterion(ageTo);
        addCriterion(sex);
    }

    /**
     * Sex, shown as the words of the search form's check boxes.
     */
    private static class SexCriterion extends Criterion<Integer>
    {
        SexCriterion()
        {
            super("sex", "IndividualEventExpression.sex", Integer.class);
        }

        @Override
        protected String valueToString(Integer v)
        {
            // Only 0 gives the male label; 1 and any other number give the female one. v is
            // unboxed, so it must be non-null.
            return Resources.getString(v.intValue() == 0 ? "VIndividualEventSearchAdvanced.chkSexMale"
                : "VIndividualEventSearchAdvanced.chkSexFemale");
        }
    }
}
