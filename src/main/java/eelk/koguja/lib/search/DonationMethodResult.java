package eelk.koguja.lib.search;

/**
 * Search result of MDonationMethod (its search is not used).
 */
public class DonationMethodResult extends Result
{
}
