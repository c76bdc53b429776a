package eelk.koguja.lib.search;

/**
 * Search expression of MAddress (its search is not used).
 */
public class AddressExpression extends Expression
{
}
