package eelk.koguja.lib.search;

/**
 * Search expression of MPersonAddress (its search is not used).
 */
public class PersonAddressExpression extends Expression
{
}
