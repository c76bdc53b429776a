package eelk.koguja.lib.search;

/**
 * Search expression of MDonationMethod (its search is not used).
 */
public class DonationMethodExpression extends Expression
{
}
