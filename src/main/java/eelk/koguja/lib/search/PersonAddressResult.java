package eelk.koguja.lib.search;

/**
 * Search result of MPersonAddress (its search is not used).
 */
public class PersonAddressResult extends Result
{
}
