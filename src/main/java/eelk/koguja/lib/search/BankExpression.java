package eelk.koguja.lib.search;

/**
 * Search expression of MBank (its search is not used).
 */
public class BankExpression extends Expression
{
}
