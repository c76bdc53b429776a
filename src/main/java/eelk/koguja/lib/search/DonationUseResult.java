package eelk.koguja.lib.search;

/**
 * Search result of MDonationUse (its search is not used).
 */
public class DonationUseResult extends Result
{
}
