package eelk.koguja.lib.search;

/**
 * Search expression of MRole (its search is not used).
 */
public class RoleExpression extends Expression
{
}
