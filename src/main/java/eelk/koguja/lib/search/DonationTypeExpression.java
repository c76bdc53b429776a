package eelk.koguja.lib.search;

/**
 * Search expression of MDonationType (its search is not used).
 */
public class DonationTypeExpression extends Expression
{
}
