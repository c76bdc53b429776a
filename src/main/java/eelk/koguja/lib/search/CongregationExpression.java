package eelk.koguja.lib.search;

/**
 * Search expression of MCongregation (its search is not used).
 */
public class CongregationExpression extends Expression
{
}
