package eelk.koguja.lib.search;

/**
 * Search expression of MAttribute (its search is not used).
 */
public class AttributeExpression extends Expression
{
}
