package eelk.koguja.lib.search;

/**
 * Search result of MAddress (its search is not used).
 */
public class AddressResult extends Result
{
}
