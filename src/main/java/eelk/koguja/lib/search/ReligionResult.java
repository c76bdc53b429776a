package eelk.koguja.lib.search;

/**
 * Search result of MReligion (its search is not used).
 */
public class ReligionResult extends Result
{
}
