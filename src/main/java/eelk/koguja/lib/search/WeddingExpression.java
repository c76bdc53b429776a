/*
 * Adds bride and groom name and birth date criteria to the shared event criteria. Because it
 * extends EventExpression directly, it has none of the single-person criteria such as lastName or
 * sex.
 */
package eelk.koguja.lib.search;

import java.sql.Date;

/**
 * Search criteria of weddings (MWedding.search, f_search_wedding).
 */
public class WeddingExpression extends EventExpression
{
    public Criterion<String> brideLastName = new Criterion<String>("brideLastName", "WeddingExpression.brideLastName", String.class);
    public Criterion<String> brideFirstName = new Criterion<String>("brideFirstName", "WeddingExpression.brideFirstName", String.class);
    public Criterion<Date> brideBirthDate = new Criterion<Date>("brideBirthDate", "WeddingExpression.brideBirthDate", Date.class);
    public Criterion<String> groomLastName = new Criterion<String>("groomLastName", "WeddingExpression.groomLastName", String.class);
    public Criterion<String> groomFirstName = new Criterion<String>("groomFirstName", "WeddingExpression.groomFirstName", String.class);
    public Criterion<Date> groomBirthDate = new Criterion<Date>("groomBirthDate", "WeddingExpression.groomBirthDate", Date.class);

    /**
     * Runs after EventExpression's constructor, so the six bride and groom criteria are registered
     * after the fourteen shared ones, twenty in all.
     */
    public WeddingExpression()
    {
        addCriterion(brideLastName);
        addCriterion(brideFirstName);
        addCriterion(brideBirthDate);
        addCriterion(groomLastName);
        addCriterion(groomFirstName);
        addCriterion(groomBirthDate);
    }
}
