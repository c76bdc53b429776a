package eelk.koguja.lib.search;

/**
 * Search expression of MUser (its search is not used).
 */
public class UserExpression extends Expression
{
}
