package eelk.koguja.lib.search;

/**
 * Search result of MNationality (its search is not used).
 */
public class NationalityResult extends Result
{
}
