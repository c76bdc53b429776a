package eelk.koguja.lib.search;

/**
 * Search expression of MNationality (its search is not used).
 */
public class NationalityExpression extends Expression
{
}
