package eelk.koguja.lib.search;

/**
 * Search result of MBank (its search is not used).
 */
public class BankResult extends Result
{
}
