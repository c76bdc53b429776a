package eelk.koguja.lib.search;

/**
 * Search expression of MDeanery (its search is not used).
 */
public class DeaneryExpression extends Expression
{
}
