package eelk.koguja.lib.search;

/**
 * Search expression of MReligion (its search is not used).
 */
public class ReligionExpression extends Expression
{
}
