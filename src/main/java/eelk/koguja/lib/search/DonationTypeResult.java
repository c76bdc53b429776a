package eelk.koguja.lib.search;

/**
 * Search result of MDonationType (its search is not used).
 */
public class DonationTypeResult extends Result
{
}
