package eelk.koguja.lib.search;

/**
 * Search expression of MGroup (its search is not used).
 */
public class GroupExpression extends Expression
{
}
