package eelk.koguja.lib.search;

/**
 * Search expression of MGroupName (its search is not used).
 */
public class GroupNameExpression extends Expression
{
}
