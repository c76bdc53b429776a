package eelk.koguja.lib.search;

/**
 * Search expression of MDonationUse (its search is not used).
 */
public class DonationUseExpression extends Expression
{
}
